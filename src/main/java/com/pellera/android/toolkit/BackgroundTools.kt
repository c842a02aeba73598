/*
 * Runs a task's work on a new thread and posts its start, progress and result callbacks through a
 * Handler made on the calling thread. backgroundRun binds a controller to the task before calling
 * retry. retry asks onStart, runs process on a Thread, then posts onError or onSuccess.
 * updateProcess from the task posts onProgress. ProgressDialogTask shows a ProgressDialog in
 * onStart, updates it on progress and dismisses it on either result; the two wrapper functions
 * turn a lambda into a task whose callback gets (result, null) or (null, error).
 */
package com.pellera.android.toolkit

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.os.Handler
import java.io.IOException

object BackgroundTools {

    /**
     * A maxProgress of 0 gives a spinner, and max and progress are then never set on the dialog;
     * any other value gives a horizontal bar.
     */
    abstract class ProgressDialogTask<Input, Output>(private val _context: Activity,
                                                     message: CharSequence,
                                                     private val maxProgress: Int = 100
    )
        : BackgroundTask<Input, Output>() {

        var _message: CharSequence? = null
        var progress = 0
        var dialog: ProgressDialog? = null

        /**
         * At construction no controller is bound yet, so the updateProcess call inside setMessage
         * does nothing.
         */
        init {
            setMessage(message)
        }

        /**
         * The dialog is dismissed and released only if it exists, the activity is not finishing
         * and it is showing; otherwise the reference stays.
         */
        override fun onError(error: Exception) {
            val pDialog = dialog
            if (pDialog != null && !_context.isFinishing) {
                if (pDialog.isShowing) {
                    pDialog.dismiss()
                    dialog = null
                }
            }
        }

        /**
         * Runs from a posted message, so it shows the message and progress as they stand when the
         * post runs, not when it was sent.
         */
        override fun onProgress() {
            val pDialog = dialog
            if (pDialog != null) {
                pDialog.setMessage(_message)
                val maxProgressV = maxProgress
                if (maxProgressV!=0) {
                    pDialog.max = maxProgressV
                    pDialog.progress = progress
                }
            }
        }

        /**
         * Always returns true, so each retry starts the work and replaces the dialog reference
         * with a new dialog.
         */
        override fun onStart(): Boolean {
            val pDialog = ProgressDialog(_context).also { dialog = it }
            kotlin.with(pDialog) {
                setMessage(_message)
                isIndeterminate = false
                setCancelable(false)
                setOnCancelListener(null)
                setProgressStyle(if (maxProgress != 0)
                    ProgressDialog.STYLE_HORIZONTAL
                else
                    ProgressDialog.STYLE_SPINNER)
                show()
            }
            return true
        }

        override fun onSuccess(o: Output) {
            val pDialog = dialog
            if (pDialog != null && !_context.isFinishing) {
                if (pDialog.isShowing) {
                    pDialog.dismiss()
                    dialog = null
                }
            }
        }

        /**
         * Progress defaults to 0, so a call with only a message also resets the bar.
         */
        protected fun setMessage(message: CharSequence, progress: Int = 0) {
            _message = message
            this.progress = progress
            updateProcess()
        }
    }

    interface BackgroundTaskController {
        fun retry()
        fun updateProcess()
    }

    abstract class BackgroundTask<Input, Output> {

        private var mController: BackgroundTaskController? = null

        /**
         * Until a controller is bound, retry and updateProcess do nothing.
         */
        fun control(controller: BackgroundTaskController) {
            mController = controller
        }

        fun retry() {
            mController?.retry()
        }

        protected fun updateProcess() {
            mController?.updateProcess()
        }

        @Throws(IOException::class)
        abstract fun process(): Output

        abstract fun onSuccess(output: Output)
        abstract fun onError(error: Exception)
        abstract fun onProgress()
        abstract fun onStart(): Boolean
    }

    fun <Input, Output> backgroundRun(task: BackgroundTask<Input, Output>) {
        // Handler() binds to the Looper of the calling thread, so every callback runs there and
        // the caller needs a Looper.
        val h = Handler()
        val runner = object : BackgroundTaskController {

            override fun retry() {
                // When onStart returns false, no thread starts and no result callback is made.
                if (task.onStart()) {
                    object : Thread() {
                        override fun run() {
                            var error: Exception? = null
                            var output: Output? = null
                            try {
                                output = task.process()
                            } catch (e: Exception) {
                                error = e
                            }
                            val finalError = error
                            val finalOutput = output
                            // With no error, the output (which may be null) goes to onSuccess.
                            h.post {
                                if (finalError != null)
                                    task.onError(finalError)
                                else
                                    task.onSuccess(finalOutput as Output)
                            }
                        }
                    }.start()
                }
            }

            override fun updateProcess() {
                h.post { task.onProgress() }
            }
        }
        // Binding before the first retry lets updateProcess calls made during process reach the
        // handler.
        task.control(runner)
        runner.retry()
    }

    /**
     * Gives no progress UI; onStart always returns true, so the work always runs.
     */
    fun <Result> backgroundWithOutProgress(context: Context,
                                           toDo: (Context) -> Result,
                                           then: (Result?, Exception?) -> Unit) {
        backgroundRun(object : BackgroundTask<Unit, Result>() {
            override fun process(): Result {
                return toDo(context)
            }

            override fun onSuccess(output: Result) {
                // Output here may be null when toDo returns null.
                then(output, null)
            }

            override fun onError(error: Exception) {
                then(null, error)
            }

            override fun onProgress() {}
            override fun onStart(): Boolean { return true }
        })
    }

    fun <Result> backgroundWithProgress(context: Activity,
                                        progressText: String,
                                        toDo: (Activity) -> Result,
                                        then: (Result?, Exception?) -> Unit) {
        // Passing 0 as maxProgress makes this a spinner dialog.
        backgroundRun(object : ProgressDialogTask<Unit, Result>(context, progressText, 0) {
            override fun process(): Result {
                return toDo(context)
            }
            override fun onSuccess(o: Result) {
                // super goes first, so the dialog is dismissed before the caller's callback runs;
                // onError does the same.
                super.onSuccess(o)
                then(o, null)
            }
            override fun onError(error: Exception) {
                super.onError(error)
                then(null, error)
            }
        })
    }

    fun <Value, Result> with(o: Value?, notNull: (Value) -> Result): Result? =
        if (o != null) notNull(o) else null
}
