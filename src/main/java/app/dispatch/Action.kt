package app.dispatch

/** An action that DispatchContinuation routes to its handler method. */
sealed class Action

class PrimaryAction : Action()

class SecondaryAction : Action()

class TertiaryAction : Action()

class QuaternaryAction : Action()

/** Handles each kind of action; whoever builds the dispatcher hands it in. */
interface ActionHandler {
    suspend fun handlePrimary(action: PrimaryAction)

    suspend fun handleSecondary(action: SecondaryAction)

    suspend fun handleTertiary(action: TertiaryAction)

    suspend fun handleQuaternary(action: QuaternaryAction)
}
