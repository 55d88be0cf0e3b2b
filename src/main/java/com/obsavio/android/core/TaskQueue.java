/*
 * Layout tasks kept in order behind one monitor: add appends, addFirst puts a task ahead of all
 * others, and take removes from the front.
 */
package com.obsavio.android.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A synchronized list of layout tasks
 */
class TaskQueue {
  private List<LayoutTask> tasks = new ArrayList<>();

  public TaskQueue() {}

  public synchronized void add(LayoutTask task) {
    tasks.add(task);
  }
  public synchronized void addFirst(LayoutTask task) {
    tasks.add(0, task);
  }
  /**
   * Throws IndexOutOfBoundsException on an empty queue, so callers check isEmpty or size first.
   */
  public synchronized LayoutTask take() {
      LayoutTask task = tasks.get(0);
      tasks.remove(0);
      return task;
  }
  
  public synchronized int size() {
		return tasks.size();
	}

	/**
	 * Drops every LayoutBuilderTask and keeps the other tasks in their original order.
	 */
	public synchronized void removeLayoutTasks() {
		List<LayoutTask> tempList = new ArrayList<>();
		
		while(!tasks.isEmpty()) {
			LayoutTask task = tasks.remove(0);
			if(task instanceof LayoutBuilderTask) {
				continue;
			} else {
				tempList.add(task);
			}
		}
		tasks = tempList;
	}
  public synchronized boolean isEmpty() {
	  return tasks.isEmpty();  
  }
}
