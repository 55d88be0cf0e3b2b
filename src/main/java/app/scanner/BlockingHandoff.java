package app.scanner;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

public class BlockingHandoff {
    SynchronousQueue<Object> queue;
    public BlockingHandoff() {
        queue = new SynchronousQueue<>();
    }
    public void await() {
        try {
            queue.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    //Waits for a result to be offered by another thread; the default is returned if the wait is interrupted.
    public <T> T receive(T _default) {
        try {
            return (T) queue.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return _default;
        }
    }

    public void send(Object result) {

        try {
            queue.offer(result, 3000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
