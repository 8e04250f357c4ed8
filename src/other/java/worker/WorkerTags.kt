package worker

import androidx.work.Logger

/**
 * Mode constant of the constraint tracking worker; registers its logger tag on first use.
 */
internal object WorkerTags {
    const val MODE = 0

    /**
     * The logger tag is registered once, when this object is first initialized.
     */
    init {
        Logger.tagWithPrefix("ConstraintTrkngWrkr")
    }
}
