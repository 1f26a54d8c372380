package app.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned

/** Calls [onChange] each time the element is placed or its position or size changes. */
fun Modifier.observeChanges(onChange: () -> Unit): Modifier = onGloballyPositioned { onChange() }
