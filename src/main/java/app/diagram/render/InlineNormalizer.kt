package app.diagram.render

import ast.HtmlTagNode
import ast.Node
import doc.model.SpanMark
import tags.TagInfo
import tags.TagKind
import tags.TagRegistry
import tags.TagSet

/**
 * Walks inline [Node] children and produces a [RenderNode] list where
 * every HtmlTagNode has a definite meaning, based on [TagRegistry] classification.
 *
 * Bounds are sourced from [TagBounds]; this object only
 * performs the stack-based structural walk and the OPENING/LEAF switch.
 *
 * Rules for OPENING:
 * - open bound → Group + push
 * - marker bound → standalone MarkerNode
 * - styled bound → StyledNode
 * - hidden → HiddenHtmlInlineSource
 * - no bound → pushed as a frame without marks, or passed through for void tags
 *
 * Closing tags are matched against the top stack frame. The
 * kind-to-bound mapping lives in [TagBounds.boundsOf]; this object only
 * maps resulting [Bounds] to render frames.
 *
 * Unknown tags and TEXT/FRAGMENT/OTHER kinds are pass-through.
 *
 * Invalid nesting: an unmatched closing tag accepted by [TagBounds.isInvalidating]
 * marks every open frame invalid. An invalid frame is flattened back into
 * plain sources instead of becoming a Group.
 *
 * Every emit targets the current top-of-stack frame, or the result list when
 * no frame is open.
 */
internal object InlineNormalizer {
    private data class OpenFrame(
        val opening: HtmlTagNode,
        val tagName: String,
        val marks: List<SpanMark>,
        val children: MutableList<RenderNode> = mutableListOf(),
        var valid: Boolean = true,
    )

    fun normalize(children: List<Node>): List<RenderNode> {
        val result = mutableListOf<RenderNode>()
        val stack = ArrayDeque<OpenFrame>()
        var seenMarker = false
        /**
         * Children of an open frame are held back until its closing tag decides between a Group
         * and flattened sources.
         */
        val emit: (RenderNode) -> Unit = { node -> stack.lastOrNull()?.children?.add(node) ?: result.add(node) }
        for (child in children) {
            if (child !is HtmlTagNode) {
                emit(AstInlineSource(child))
                continue
            }

            val info = TagRegistry.find(child.tagName) ?: run {
                emit(AstInlineSource(child))
                continue
            }

            when (info.kind) {
                TagKind.HIDDEN -> emit(HiddenHtmlInlineSource(child))

                TagKind.OPENING -> normalizeOpening(child, info, stack, emit)

                TagKind.LEAF -> normalizeLeaf(child, info, emit)

                TagKind.CLOSING -> {
                    val top = stack.lastOrNull()
                    // A closing tag only matches the innermost open frame. A mismatch pops
                    // nothing, so outer frames stay open.
                    if (top != null && top.tagName == info.name) {
                        stack.removeLast()
                        if (top.valid) {
                            emit(GroupNode(top.opening, child, top.marks, top.children))
                        } else {
                            // The closing tag joins the frame's children, so the flattened output
                            // keeps opening, content and closing in source order.
                            top.children.add(AstInlineSource(child))
                            flushFrame(top).forEach(emit)
                        }
                    } else {
                        if (TagBounds.isInvalidating(info.name)) {
                            // Every open frame is invalidated, outer ones included, so none of
                            // them can later close as a Group.
                            for (frame in stack) {
                                frame.valid = false
                            }
                        }
                        if (TagBounds.isLineBreak(info.name)) {
                            seenMarker = true
                        }
                        emit(AstInlineSource(child))
                    }
                }

                TagKind.TEXT, TagKind.FRAGMENT, TagKind.OTHER -> emit(AstInlineSource(child))
            }
        }
        /**
         * Unclosed frames are flushed innermost first. Each one's sources are appended after its
         * parent's existing children, which keeps source order.
         */
        while (stack.isNotEmpty()) {
            val frame = stack.removeLast()
            val flushed = flushFrame(frame)
            if (stack.isEmpty()) {
                result.addAll(flushed)
            } else {
                stack.last().children.addAll(flushed)
            }
        }
        // Once seenMarker is set, every unit is flattened back into plain sources.
        return if (seenMarker) result.flatMap { expand(it) } else result
    }

    private fun normalizeOpening(child: HtmlTagNode, info: TagInfo, stack: ArrayDeque<OpenFrame>, emit: (RenderNode) -> Unit) {
        when (val bounds = TagBounds.boundsOf(info)) {
            is Bounds.Open -> {
                stack.add(OpenFrame(child, info.name ?: "", bounds.marks))
            }

            Bounds.Marker -> {
                emit(MarkerNode(child))
            }

            is Bounds.Styled -> {
                emit(mapStyled(bounds, child))
            }

            Bounds.Hidden -> {
                emit(HiddenHtmlInlineSource(child))
            }

            null -> when {
                // Void tags never get a closing tag, so a frame for one would only be flattened at
                // the end.
                !TagSet.isVoid(info.name ?: "") -> stack.add(OpenFrame(child, info.name ?: "", emptyList()))
                else -> emit(AstInlineSource(child))
            }
        }
    }

    private fun normalizeLeaf(child: HtmlTagNode, info: TagInfo, emit: (RenderNode) -> Unit) {
        when (val bounds = TagBounds.boundsOf(info)) {
            Bounds.Marker -> {
                emit(MarkerNode(child))
            }

            is Bounds.Styled -> {
                emit(mapStyled(bounds, child))
            }

            Bounds.Hidden -> {
                emit(HiddenHtmlInlineSource(child))
            }

            is Bounds.Open, null -> {
                emit(AstInlineSource(child))
            }
        }
    }

    private fun mapStyled(styled: Bounds.Styled, child: HtmlTagNode): StyledNode {
        // The positional destructuring depends on the component order of Bounds.Styled matching
        // the StyledNode constructor.
        val (kind, base, bold, italic, underline, strike) = styled
        return StyledNode(child, kind, base, bold, italic, underline, strike)
    }

    /**
     * Nested Groups, Markers and Styled nodes are flattened recursively too, so nothing structured
     * survives inside an invalid frame.
     */
    private fun flushFrame(frame: OpenFrame): List<RenderNode> = listOf(AstInlineSource(frame.opening)) + frame.children.flatMap { expand(it) }

    /**
     * Every unit reduces to AstInlineSource. A Group becomes its opening, its expanded children
     * and its closing.
     */
    private fun expand(node: RenderNode): List<RenderNode> = when (node) {
        is MarkerNode -> listOf(AstInlineSource(node.anchor))
        is StyledNode -> listOf(AstInlineSource(node.anchor))
        is AstInlineSource -> listOf(node)
        is HiddenHtmlInlineSource -> listOf(AstInlineSource(node.anchor))
        is GroupNode -> buildList {
            add(AstInlineSource(node.opening))
            node.children.forEach { addAll(expand(it)) }
            add(AstInlineSource(node.closing))
        }
    }
}
