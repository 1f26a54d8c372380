package directive

/** A registry of [plugins] by name (a later plugin of the same name wins), with their transformers. */
class MarkdownDirectiveRegistry(
    private val plugins: List<DirectivePlugin>,
) : DirectiveRegistry(plugins.associate { it.name to it.content }) {
    override fun transformers(): List<DirectiveInputTransformer> = plugins.mapNotNull { it.transformer }
}
