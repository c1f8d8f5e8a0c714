package com.obvovan.ptouch.sdk

import com.obvovan.sdk.lmprinter.Log

/**
 * A progress task registered with the native layer under the given name.
 *
 * @constructor Creates a new instance of the ProgressTask class with the given name.
 */
class ProgressTask(name: String) {
    /**
     * Gets the task ID.
     *
     * @return The task ID.
     */
    var taskId: Int
        private set

    /**
     * Finalizes the ProgressTask by removing the task.
     */
    protected fun finalize() {
        removeTask()
    }

    /**
     * Adds a callback for progress updates.
     *
     * @param callback The callback for progress updates.
     */
    fun addCallBack(callback: Callback) {
        handleResult(
            JNIWrapper.ProgressAddCallBackJNI(taskId, callback),
            "Failed to add callback"
        )
    }

    /**
     * Sets the total value of the task.
     *
     * @param total The total value of the task.
     */
    fun setTotal(total: Int) {
        // A negative total never reaches the native layer; it is logged as an invalid argument and
        // the call returns without changing the total.
        if (total < 0) {
            handleResult(ErrorCode.InvalidArgument.id, "Failed to set total")
            return
        }
        handleResult(
            JNIWrapper.ProgressSetTotalJNI(taskId, total),
            "Failed to set total"
        )
    }

    /**
     * Gets the total value of the task.
     *
     * @return The total value of the task.
     */
    val total: Int
        get() {
            // A negative value from the native layer is an error code, not a total, so it is
            // logged and reported to the caller as 0.
            var result: Int = JNIWrapper.ProgressGetTotalJNI(taskId)
            if (result < 0) {
                handleResult(result, "Failed to get total")
                result = 0
            }
            return result
        }

    /**
     * Updates the progress of the task by the given amount.
     *
     * @param increase The amount to increase the progress by.
     */
    fun updateProgress(increase: Int) {
        handleResult(
            JNIWrapper.ProgressUpdateProgressJNI(taskId, increase),
            "Failed to update progress"
        )
    }

    /**
     * Removes the task.
     */
    private fun removeTask() {
        handleResult(
            JNIWrapper.ProgressRemoveTaskJNI(taskId),
            "Failed to remove task"
        )
    }

    /**
     * Handles the result of the JNI call by sending a log message when the code is not a success.
     *
     * @param code The result code.
     * @param message The error message.
     */
    private fun handleResult(code: Int, message: String) {
        // Failures are only logged, never thrown, so callers carry on after a failed native call.
        if (code != ErrorCode.Success.id) {
            Logging.sendLogWithLevelV4(
                Log.Level.Error,
                message,
                code,
                Logging.getCurrentFileName(),
                Logging.getCurrentLine()
            )
            if (code == ErrorCode.TaskNotFound.id) {
                return
            }
            if (code == ErrorCode.InvalidArgument.id) {
                return
            }
        }
    }

    /**
     * Receives progress updates for a task.
     */
    interface Callback {
        fun onProgress(name: String?, progressPercentage: Int)
    }

    enum class ErrorCode(val id: Int) {
        Success(0), TaskNotFound(-1), InvalidArgument(-2)
    }

    init {
        // Every other call uses this ID, so registration must happen before any method is used.
        this.taskId = JNIWrapper.ProgressRegisterTaskJNI(name)
    }
}
