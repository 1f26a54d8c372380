package ui.dimens

import androidx.compose.ui.unit.dp

/**
 * Tokens of equal value stay separate, so changing one leaves the others as they are.
 */
object DimensionTokens {
    val size8A = 8.dp
    val size2A = 2.dp
    val size12A = 12.dp

    val size12B = 12.dp
    val size8B = 8.dp
    val size16A = 16.dp

    val size12C = 12.dp
    val size12D = 12.dp
    val size8C = 8.dp

    val size12E = 12.dp
    val size24A = 24.dp
    val size4A = 4.dp

    val size4B = 4.dp
    val size8D = 8.dp
    val size16B = 16.dp

    val size2B = 2.dp
    val size16C = 16.dp
    val size200 = 200.dp

    val size150 = 150.dp
    val size24B = 24.dp
    val size4C = 4.dp

    val size16D = 16.dp
    val size220 = 220.dp
    val size4D = 4.dp

    val size12F = 12.dp
    val size8E = 8.dp
    val size2C = 2.dp

    val size8F = 8.dp

    val containerPaddingStart = size12C
    val containerPaddingEnd = size12D
    val containerPaddingVertical = size8C
    val ColumnGap = size12E
    val titleSpacing = size8D
    val imageWidth = size200
    val imageHeight = size150
}
