/*
 * Shows one text challenge step and hands the cardholder's entry back to a background thread
 * waiting in ask. ask stores a new future in the static pending field, starts the activity on the
 * UI thread and blocks on that future. The activity completes the future with the entry on submit,
 * or with null when it finishes any other way.
 */
package com.talrono.judokit.android.ui.challenge

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.talrono.judokit.android.R
import com.talrono.judokit.android.service.CRes
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** The challenge screen for AcsUiType.TEXT: the ACS's info text, one entry field and a submit button. */
internal class ChallengeActivity : Activity() {
    /**
     * Read when the instance is created, so a screen recreated after a rotation completes the same
     * future.
     */
    private val answer = pending

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val entry = EditText(this).apply {
            id = R.id.challengeEntry
            hint = intent.getStringExtra(LABEL)
        }
        val submit = Button(this).apply {
            id = R.id.challengeSubmit
            // Falls back to the kit's own label when the ACS sends none.
            text = intent.getStringExtra(SUBMIT) ?: getString(R.string.judo_submit)
            setOnClickListener {
                answer?.complete(entry.text.toString())
                finish()
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(this@ChallengeActivity).apply { text = intent.getStringExtra(TEXT) })
            addView(entry)
            addView(submit)
        })
    }

    override fun onDestroy() {
        // Leaving without submitting cancels the challenge (a no-op once answered).
        if (isFinishing) answer?.complete(null)
        super.onDestroy()
    }

    companion object {
        private const val TEXT = "challengeInfoText"
        private const val LABEL = "challengeInfoLabel"
        private const val SUBMIT = "submitAuthenticationLabel"

        /**
         * Written on the challenge thread in ask and read on the main thread when the activity is
         * created.
         */
        @Volatile
        private var pending: CompletableFuture<String?>? = null

        /** Shows the screen for [cres] and waits (off the main thread) for the answer; null when the cardholder left. */
        fun ask(activity: Activity, cres: CRes, timeoutMinutes: Int): String? {
            val future = CompletableFuture<String?>().also { pending = it }
            val intent = Intent(activity, ChallengeActivity::class.java)
                .putExtra(TEXT, cres.challengeInfoText).putExtra(LABEL, cres.challengeInfoLabel)
                .putExtra(SUBMIT, cres.submitAuthenticationLabel)
                .putExtra("issuerImage", cres.issuerImage).putExtra("psImage", cres.psImage)
            activity.runOnUiThread { activity.startActivity(intent) }
            // Blocks the caller, so that caller must not be the main thread. After timeoutMinutes
            // without an answer, get throws TimeoutException, which ends the transaction as an
            // Error.
            return future.get(timeoutMinutes.toLong(), TimeUnit.MINUTES)
        }
    }
}
