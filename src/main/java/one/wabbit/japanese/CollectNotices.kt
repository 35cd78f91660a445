package one.wabbit.japanese

private suspend fun collectNotices(model: one.wabbit.japanese.StudyViewModel, snackbar: androidx.compose.material3.SnackbarHostState, noticeItem: androidx.compose.runtime.MutableLongState) {
    // Each emit waits for its snackbar, so notices show one at a time.
    model.notices.collect(NoticeCollector(snackbar,noticeItem))
}
