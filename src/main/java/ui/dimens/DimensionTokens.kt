/*
 * Holds fixed Compose dp constants for the paddings, gaps, indents and image sizes of document
 * blocks, several sharing one value such as 12 dp.
 */
package ui.dimens

import androidx.compose.ui.unit.dp

/**
 * Values are in dp, so Compose scales them with screen density instead of treating them as raw
 * pixels.
 */
object DimensionTokens {
    val size8A = 8.dp
    val size2A = 2.dp
    val size12A = 12.dp

    val size12B = 12.dp
    val tabHeaderPaddingVertical = 8.dp
    val tabContentPadding = 16.dp

    val containerPaddingStart = 12.dp
    val containerPaddingEnd = 12.dp
    val containerPaddingVertical = 8.dp

    val ColumnGap = 12.dp
    val definitionDescriptionIndent = 24.dp
    val definitionDescriptionGap = 4.dp

    val size4B = 4.dp
    val titleSpacing = 8.dp
    val tocIndentPerLevel = 16.dp

    val size2B = 2.dp
    val tableCellMinWidth = 16.dp
    /**
     * Together with imageHeight at 150 dp, this gives a 4:3 width-to-height ratio.
     */
    val imageWidth = 200.dp

    val imageHeight = 150.dp
    val tocEntryMinWidth = 24.dp
    val figureCaptionPaddingHorizontal = 4.dp

    val figureCaptionPaddingTop = 16.dp
    val figureImageHeight = 220.dp
    val headingDividerSpacing = 4.dp

    val size12F = 12.dp
    val bibliographyPadding = 8.dp
    val bibliographyEntryPaddingVertical = 2.dp

    val pageBreakPaddingVertical = 8.dp
}
