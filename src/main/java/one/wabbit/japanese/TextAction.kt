package one.wabbit.japanese

/** A labelled, tagged action with its click handler. */
private class TextAction(val label: String, val tag: String, val onClick: () -> Unit)
