/*
 * Draws a page break marker: a full-width gray divider that is 1dp thick, with a small italic
 * label centered over it and vertical padding from the dimension tokens around both.
 */
package app.markdown.block

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ui.dimens.DimensionTokens

/**
 * Renders page break blocks as a thin divider with a centered label.
 */
@Composable
fun PageBreakRenderer(
    modifier: Modifier = Modifier
) {
    // Box stacks its children, so the label is drawn on top of the divider line rather than below
    // it.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = DimensionTokens.pageBreakPaddingVertical),
        contentAlignment = Alignment.Center
    ) {
        HorizontalDivider(
            modifier = Modifier.fillMaxWidth(),
            thickness = 1.dp,
            color = Color(0xFFBDBDBD)
        )

        // The label has no background of its own, so the divider line stays visible behind its
        // text.
        Text(
            text = "\u2014 Page Break \u2014",
            modifier = Modifier.padding(horizontal = 8.dp),
            color = Color(0xFF9E9E9E),
            fontSize = 10.sp,
            fontStyle = FontStyle.Italic
        )
    }
}
