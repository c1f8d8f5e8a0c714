// Stand-in for the Brother SDK's native progress-task layer (JNIWrapper): tasks kept in memory by id.
package com.obvovan.ptouch.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class JNIWrapper {
    private static final Map<Integer, Task> tasks = new HashMap<>();
    private static int lastId;

    private static class Task {
        final String name;
        final List<ProgressTask.Callback> callbacks = new ArrayList<>();
        int total;
        int progress;

        Task(String name) {
            this.name = name;
        }
    }

    // Runs the action on the task: 0, or TaskNotFound for an unknown id.
    private static int with(int taskId, Consumer<Task> action) {
        Task task = tasks.get(taskId);
        if (task == null) return ProgressTask.ErrorCode.TaskNotFound.getId();
        action.accept(task);
        return ProgressTask.ErrorCode.Success.getId();
    }

    public static synchronized int ProgressRegisterTaskJNI(String name) {
        tasks.put(++lastId, new Task(name));
        return lastId;
    }

    public static synchronized int ProgressAddCallBackJNI(int taskId, ProgressTask.Callback callback) {
        return with(taskId, task -> task.callbacks.add(callback));
    }

    public static synchronized int ProgressSetTotalJNI(int taskId, int total) {
        return with(taskId, task -> task.total = total);
    }

    public static synchronized int ProgressGetTotalJNI(int taskId) {
        Task task = tasks.get(taskId);
        return task == null ? ProgressTask.ErrorCode.TaskNotFound.getId() : task.total;
    }

    public static synchronized int ProgressUpdateProgressJNI(int taskId, int increase) {
        return with(taskId, task -> {
            task.progress += increase;
            int percentage = task.total > 0 ? task.progress * 100 / task.total : 0;
            for (ProgressTask.Callback callback : task.callbacks) callback.onProgress(task.name, percentage);
        });
    }

    public static synchronized int ProgressRemoveTaskJNI(int taskId) {
        return with(taskId, task -> tasks.remove(taskId));
    }
}
