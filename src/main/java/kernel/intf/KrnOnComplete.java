/*
 * Single no-argument callback to run when an operation completes.
 */
package kernel.intf;

/**
 * Callback
 */
public interface KrnOnComplete {
	
	void exec();
}
