package uk.co.zennevan.ktlintrules.rules

import com.pinterest.ktlint.core.Rule
import org.jetbrains.kotlin.KtNodeTypes
import org.jetbrains.kotlin.com.intellij.lang.ASTNode
import org.jetbrains.kotlin.com.intellij.psi.impl.source.tree.CompositeElement
import org.jetbrains.kotlin.com.intellij.psi.tree.TokenSet
import uk.co.zennevan.ktlintrules.utils.Utils

/**
 * A rule that reports function calls with more than [NAMED_PARAMS_LIMIT] arguments
 * where any of the arguments is not named
 */
class NamedParametersRule(private val shouldError: Boolean = false) : Rule(RULE_ID) {

    override fun visit(
        node: ASTNode,
        autoCorrect: Boolean,
        emit: (offset: Int, errorMessage: String, canBeAutoCorrected: Boolean) -> Unit
    ) {
        // Nothing is checked during format runs, and every report passes canBeAutoCorrected as
        // false.
        if (autoCorrect) return

        if (node is CompositeElement && node.elementType == KtNodeTypes.CALL_EXPRESSION) {
            // The callee name is the text of the first REFERENCE_EXPRESSION child, e.g. "foo" for
            // foo(a, b, c). It is null when there is no such child, and a null name never matches
            // any of the lists below.
            val expressionName = node.getChildren(TokenSet.create(KtNodeTypes.REFERENCE_EXPRESSION))
                .firstOrNull()?.text

            // This is a case-insensitive substring test, so mutableListOf or hashMapOf are skipped
            // too; return@visit leaves the whole visit, not just the loop.
            listOfIgnoreCases
                .forEach { if (expressionName?.contains(it, ignoreCase = true) == true) return@visit }

            // Unlike the substring test above, this needs an exact, case-sensitive match.
            if (expressionName in specialIgnoreCases) return@visit

            if (expressionName in javaNoiseReduceCases) return@visit

            // A call with only a trailing lambda, such as run { }, has no argument list and is
            // skipped. A trailing lambda is never counted as a value argument.
            val argumentList = node.getChildren(TokenSet.create(KtNodeTypes.VALUE_ARGUMENT_LIST)).singleOrNull() ?: return@visit

            val arguments = argumentList.getChildren(TokenSet.create(KtNodeTypes.VALUE_ARGUMENT))

            // With a limit of 2, f(a, b) passes here while f(a, b, c) goes on to be checked.
            if (arguments.size <= NAMED_PARAMS_LIMIT) {
                // No need to check any further, as there is not too many params
                return@visit
            }

            // The call is skipped only when every argument matches, e.g. verify(any(),
            // anyString(), any<Foo>()); one plain argument among them lets the check continue.
            val allAnyPredicates = arguments.all {
                // Ignore arguments with 'any' matchers e.g. `anyList()`
                Regex("\\bany\\w*(<.*>)?\\(\\)").containsMatchIn(it.text)
            }
            if (allAnyPredicates) {
                // Ignore, these are okay to be unnamed
                return@visit
            }

            // A mixed call such as f(a = 1, b = 2, 3) still counts, because one argument lacks a
            // name.
            val containsUnnamedParameters = arguments
                .any {
                    val specifiesName = it.getChildren(TokenSet.create(KtNodeTypes.VALUE_ARGUMENT_NAME))
                        .isNotEmpty()

                    // inverse as we should look for unnamed parameters
                    // `getChildren` with `VALUE_ARGUMENT_NAME` returns
                    // a non-empty list if argument is named
                    !specifiesName
                }

            if (containsUnnamedParameters) {
                val message = "Named parameters: ${node.text}"

                if (shouldError) {
                    emit(node.startOffset, "Error - $message", false)
                } else {
                    val parentClass = Utils.getOuterClass(node)
                    if (parentClass == null) {
                        print("WARNING - $message\n")
                    } else {
                        print("${parentClass.name}: WARNING - $message\n")
                    }
                }
            }
        }
    }

    companion object {
        const val RULE_ID = "named-parameters"
        const val NAMED_PARAMS_LIMIT = 2
        /**
         * These entries are lowercase because they are compared ignoring case.
         */
        private val listOfIgnoreCases = listOf("listof", "setof", "mapof", "arrayof", "allof")
        private val specialIgnoreCases = listOf("Triple", "Pair", "invoke", "compareBy")
        private val javaNoiseReduceCases = listOf(
            "ActivityTestRule",
            "inflate",
            "makeText",
            "getString",
            "applyDimension",
            "setCompoundDrawablesRelativeWithIntrinsicBounds",
            "getQuantityString",
            "onActivityResult",
            "perform",
            "setSpan",
            "setPaddingRelative",
            "setPadding"
        )
    }

}
