package unnamed;

import java.util.Vector;

/**
 * Simple worker thread that runs queued tasks.
 */
public final class TaskRunner extends Thread {
	private Vector queue = new Vector();
	
	public TaskRunner() {
	    // Started by its constructor, so tasks queued right away still run.
	    start();
    }
	
	/**
	 * Enqueues a new task on the thread.
	 * 
	 * @param t task to run
	 */
	public final void enqueue(Runnable t) {
		synchronized(queue) {
			queue.addElement(t);
			queue.notifyAll();
		}
	}
	
	/**
	 * Worker thread main method, runs on worker thread.
	 */
	public final void run() {
		Runnable task;
		while(true) {
			synchronized(queue) {
				if (queue.size() == 0) {
				    try {
                        queue.wait();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
			}
			
			// Tasks run one at a time in enqueue order, outside the lock, so enqueue never waits
			// for a running task.
			synchronized(queue) {
				task = (Runnable) queue.elementAt(0);
				queue.removeElementAt(0);
			}
			
			try {
				task.run();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
