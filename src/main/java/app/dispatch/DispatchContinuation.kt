package app.dispatch

/** Routes each action to the handler method for its type. */
class DispatchContinuation(private val handler: ActionHandler) {
    /**
     * There is no else branch, so a new Action subtype needs its own branch here.
     */
    suspend operator fun invoke(action: Action): Unit = when (action) {
        is PrimaryAction -> handler.handlePrimary(action)
        is SecondaryAction -> handler.handleSecondary(action)
        is TertiaryAction -> handler.handleTertiary(action)
        is QuaternaryAction -> handler.handleQuaternary(action)
    }
}
