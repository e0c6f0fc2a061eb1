/*
 * Captures a task's name and path as a plain value object.
 */
package com.talralio.plugins.bbandroidinterceptor.modules

class Task 
{
	String name
	String path

	// Copies the name and path of the given task into a new Task
	public static Task process(def theTask)
    {
		// Duck-typed: any object with getName() and getPath() is accepted.
		def myTask = new Task(
			name: theTask.getName(),
			path: theTask.getPath()
		)

		return myTask
	}

}
