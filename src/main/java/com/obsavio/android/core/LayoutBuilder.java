/*
 * Runs container layout work in batches. A tree is first evaluated, with attribute builds moved
 * off the main thread, and then its layout and post-processing tasks are queued in a TaskQueue and
 * drained in time slices of at most 100 ms through UiThreadTask. The running flag holds the cycle
 * together: run sets it and enters processQueue, each slice reschedules processQueue through a
 * WireTask while the flag stays set, and stopRunning ends the cycle. For a tree passed to
 * prepareTree, all layout tasks are added before any post-processing task, and post-processing
 * goes children before parents.
 */
package com.obsavio.android.core;

import android.os.Looper;
import android.os.SystemClock;

import com.obsavio.android.AppSettings;
import com.obsavio.android.container.Container;
import com.obsavio.android.container.IncludeContainer;
import com.obsavio.android.container.IncludeException;
import com.obsavio.android.container.NodeCollector;
import com.obsavio.android.container.PlacePanel;
import com.obsavio.android.container.RootView;
import com.obsavio.android.runtime.LayoutDebugUtil;
import com.obsavio.android.util.Logger2;
import com.obsavio.android.util.Timers.Timer;

/**
 * Used to offload evaluating the layout to a background thread, with as little
 * impact on the ui thread as possible.
 */
class LayoutBuilder extends Thread
{
    /**
     * Shared by every caller and by the drain loop. queueTree and addTaskSafely lock on it; the
     * other methods use it without that lock.
     */
    private final TaskQueue queue;
    
    /**
     * Set by run and cleared by stopRunning. It is read by the wait loop, by each slice before it
     * reschedules, and by runIfIdle.
     */
    private boolean running = false;
    
    /**
     * Timer for the task most recently pulled while debug logging is on. It is stopped at the
     * start of the next loop pass, so a trace covers the task plus the rest of that pass.
     */
    private Timer currentTrace;
    
    public LayoutBuilder(String name)
    {
        super();
        // For name "home" the thread is named "LayoutBuilder::home".
        setName("LayoutBuilder::" + name);
        queue = new TaskQueue();
    }

    private boolean isMainThread()
    {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }
    
    /**
     * Off the main thread this calls requestBuild on target and then on its descendants, parents
     * before children. On the main thread it hands the whole tree to an EvaluationThread and
     * returns without waiting.
     */
    private void evaluateTree(final Container target)
    {
        if(null == target)
        { 
            return;
        }
        
        // if we're on the ui thread, we need to evaluate attributes in another
        // thread.  otherwise, we don't bother spawning
        // another thread, as we're on a background thread ourself
        if(isMainThread())
        {
            startEvaluation(target);
        }
        else
        {
            target.requestBuild();
            Container[] children = target.getChildrenArray();
            for(Container child : children)
            {
                evaluateTree(child);
            }
        }
    }
    
    /**
     * One-shot thread for a single tree. If an IncludeException escapes the walk, it falls back to
     * resolveAll on the root container's attribute manager.
     */
    private class EvaluationThread extends Thread
    {
        private Container container;
        public EvaluationThread(Container target)
        {
            super("EvaluationThread");
            container = target;
        }
        
        public void run()
        {
            try
            {
                evaluateTree(container);
            }
            catch(IncludeException ex)
            {
                container.getAttributeManager().resolveAll();
            }
            // The reference is dropped so the finished thread object no longer holds the tree.
            container = null;
        }
    }
    
    private void startEvaluation(Container target)
    {
        Thread evalThread = new EvaluationThread(target);
        evalThread.start();
    }
    
    /**
     * Adds a LayoutBuilderTask with no callback for each qualifying container, in pre-order, so
     * parents are queued before their children. For a plain RootView R whose child A is already
     * built and whose child B is not, only B is queued, unless A is a NodeCollector.
     */
    private void queueBuild(Container target)
    {
        if(null == target) { return; }
        
        // root views are only queued when they are includes; collectors are always queued,
        // anything else only when it isn't laid out yet
        if((target instanceof IncludeContainer || !(target instanceof RootView))
                && (target instanceof NodeCollector || !target.isLayoutBuilt()))
        {
            queue.add(new LayoutBuilderTask(target, null));
        }
        
        // skip children if we're a collector
        if(target instanceof NodeCollector) { return; }
        
        Container[] children = target.getChildrenArray();
        for(Container child : children)
        {
            if(child instanceof PlacePanel)
            {
                PlacePanel place = (PlacePanel)child;
                if(place.needsBuildLayout())
                {
                    // The flag is cleared before recursing, so a later queueBuild skips this panel
                    // and its subtree until the flag is set again.
                    place.setNeedsBuildLayout(false);
                    queueBuild(child);
                }
            }
            else
            {
                queueBuild(child);
            }
        }
    }
    
    /**
     * Queues one PostProcessorTask per container in post-order, treating a NodeCollector as a
     * leaf. For root R with children A and B, where A has child A1, the tasks are added as A1, A,
     * B, R.
     */
    private void queuePostOrder(Container target)
    {
        if(null == target) { return; }
        
        // skip children if we're a collector
        if(target instanceof NodeCollector)
        {
            queue.add(new PostProcessorTask(target));
            return;
        }
        
        Container[] children = target.getChildrenArray();
        for(Container child : children)
        {
            queuePostOrder(child);
        }
        
        queue.add(new PostProcessorTask(target));
    }
    
    /**
     * Queues post-processing only, with no evaluation or layout tasks. The queue lock keeps the
     * batch from interleaving with addTaskSafely.
     */
    public void queueTree(Container container)
    {
        if (null != container)
        {
            synchronized (queue)
            {
                queuePostOrder(container);
            }
        }
    }
    
    /**
     * Sets up the layout builder to run
     */
    @Override
    public void run()
    {
        Logger2.info(LayoutBuilder.class.getSimpleName(), "Layout builder is running.");
        running = true;
        // processQueue runs on whichever thread calls run: the builder's own thread after start,
        // or the caller's thread through runIfIdle.
        processQueue();
    }
    
    /**
     * On the main thread, requestBuild runs on a new thread and the caller waits at most 500 ms;
     * if the build takes longer, the caller continues while evaluation keeps running. Off the main
     * thread it runs inline.
     */
    private void evaluateAttributes(final Container target)
    {
        if(isMainThread())
        {
            Thread evalThread = new Thread(new Runnable()
            {
                public void run()
                {
                    target.requestBuild();
                }
            });
            evalThread.start();
            
            try
            {
                evalThread.join(500);
            }
            catch(InterruptedException ex)
            {
                Logger2.warn(LayoutBuilder.class.getSimpleName(), "Attribute evaluation thread was interrupted.");
            }
        }
        else
        {
            target.requestBuild();
        }
    }
    
    public void insertLayout(Container target)
    {
        insertTask(new LayoutBuilderTask(target, null));
    }
    
    /**
     * Run the queue, if it isn't already.
     */
    public void runIfIdle()
    {
        if (!running)
        {
            // run is called directly instead of start, so the calling thread sets running and
            // enters processQueue, where it may sit in the 1 ms sleep loop until a task arrives.
            run();
        }
    }
    
    public int pendingCount()
    {
        return queue.size();
    }
    
    /**
     * Same as addTask except that the task goes in through addFirst instead of add. A task whose
     * container is null is queued with no evaluation.
     */
    public void insertTask(LayoutTask task)
    {
        // resolve attributes, in case we skipped it
        if(null != task.getContainer())
        {
            if(task.getContainer().getAttributeManager().isResolved())
            {
                evaluateAttributes(task.getContainer());
            }
        }
        
        queue.addFirst(task);
    }
    
    /**
     * Evaluation, layout queuing and post-order queuing happen in that order, so within one call
     * every layout task of the tree is added before any of its post-processing tasks.
     */
    public void prepareTree(Container target)
    {
        if(null == target) { return; }
        if (null != target)
        {
            evaluateTree(target);
            queueBuild(target);
            queuePostOrder(target);
        }
    }
    
    /**
     * Waits until there is work, then posts one time slice. That slice reschedules this method
     * while running is set, so the cycle repeats until stopRunning.
     */
    void processQueue()
    {
        // wait for the queue to have something before starting the task on the ui thread
        while (running && queue.isEmpty())
        {
            // idle for a millisecond, to mitigate spinning
            SystemClock.sleep(1);
        }

        new UiThreadTask<Void>(null)
        {
            protected void performTask()
            {
                // New tasks keep starting while less than 100 ms has passed, so a task that starts
                // late can overrun the budget. With 30 ms tasks, tasks start at 0, 30, 60 and 90
                // ms, four of them run, and the slice ends near 120 ms.
                final int msToRun = 100;
                long timeStart = System.currentTimeMillis();
                while (System.currentTimeMillis() - timeStart < msToRun)
                {
                    if (AppSettings.isDebugLogging())
                    {
                        if (null != currentTrace)
                        {
                            if (null != currentTrace)
                            {
                                currentTrace.stop();
                                currentTrace = null;
                            }
                        }
                    }
                    
                    // if there is nothing in the queue, then we're done for now
                    if (queue.isEmpty())
                    {
                        if (AppSettings.isDebugLogging())
                        {
                            LayoutDebugUtil.dumpLog();
                            LayoutDebugUtil.clearLog();
                        }
                        break;
                    }
                    
                    final LayoutTask task = queue.take();
                    if(null != task)
                    {
                        try
                        {
                            if (AppSettings.isDebugLogging())
                            {
                                currentTrace = new Timer(task.toString());
                                LayoutDebugUtil.recordLayout(task);
                                Logger2.warn(LayoutBuilder.class.getSimpleName(),
                                        "Pulled from the queue: %s: %s.",
                                        task.getClass().getSimpleName(),
                                        task.getContainer() != null ? task.getContainer().getPath() : "(null)");
                            }
                            task.run();
                        }
                        catch(Throwable t)
                        {
                            // Any Throwable from a task is logged and swallowed, so one failing
                            // task neither ends the slice nor stops later tasks.
                            Logger2.error(LayoutBuilder.class.getSimpleName(), t,
                                    "Error running layout task (%s): %s.", task.toString(), t.getMessage());
                        }
                    }
                }
                
                // After stopRunning the cycle ends here. Otherwise the next round, including its
                // wait for work, starts through WireTask.execThreaded.
                if (running)
                {
                    new WireTask<Void, Void, Void>()
                    {
                        @Override
                        protected Void doWork(Void... params)
                        {
                            processQueue();
                            return null;
                        }
                    }.execThreaded();
                }
            }
        }.execute();

    }
    
    public void addLayout(Container target)
    {
        addTask(new LayoutBuilderTask(target, null));
    }
    
    public void addTask(LayoutTask task)
    {
        // resolve attributes, in case we skipped it
        if(null != task.getContainer())
        {
            if(task.getContainer().getAttributeManager().isResolved())
            {
                evaluateAttributes(task.getContainer());
            }
        }
        
        queue.add(task);
    }

    public void stopRunning()
    {
        // This only clears the flag. A slice already posted still drains up to its time budget,
        // and a wait loop that exits on the cleared flag still posts one last slice that runs
        // whatever is queued.
        running = false;
    }
    
    public void addTaskSafely(LayoutTask layoutTask)
    {
        // Appends a non-null task under the queue lock, without the attribute evaluation that
        // addTask does; a null task is ignored.
        if(layoutTask!=null)
        synchronized(queue) { queue.add(layoutTask); }
    }
    /**
     * Clear the queue of tasks, and build the layout of supplied root.
     */
    public void layoutRoot(RootView target)
    {
        // clear tasks from the queue
        queue.removeLayoutTasks();
        // Runs after layout tasks have been removed, so the stale layout tasks cleared above do
        // not run ahead of this root's fresh ones.
        prepareTree(target);
    }
}
