package one.wabbit.japanese

import androidx.room.withTransaction

import java.util.UUID

internal suspend fun StudyViewModel.chooseStage(stage: String) {
    if (stage !in StudyViewModel.STAGES) return
    if (stage == session.stage) return
    // A stored session for this stage goes into slot 1. Otherwise a new session with a fresh
    // device id is used.
    val base = dao.stageSession(corpus.release, stage)?.copy(id = 1)
        ?: StudySession(deviceId = UUID.randomUUID().toString(), release = corpus.release, stage = stage)
    // The model is loaded only when a new item must be planned.
    val model = if (base.currentId == null && needsPlan(base)) modelOrNull() else null
    val current = db.withTransaction {
        chooseInTransaction(base, model)
    }
    session = current
    previous = null
    refresh()
    enter()
}
