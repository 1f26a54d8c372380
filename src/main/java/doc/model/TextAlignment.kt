/*
 * Text alignment choices: INHERIT, absolute LEFT and RIGHT, relative START and END, and CENTER.
 */
package doc.model

enum class TextAlignment {
    INHERIT,
    LEFT,
    START,
    CENTER,
    RIGHT,
    END,
}
