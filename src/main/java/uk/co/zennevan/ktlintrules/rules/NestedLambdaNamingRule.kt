/*
 * Flags a lambda that declares no parameters yet whose body directly holds a receiver call taking
 * another lambda, so the implicit it should be named. visit first skips lambdas under a property
 * delegate. It then needs three things: no parameter list, a nested lambda found by
 * doesBlockHaveLambda, and an enclosing call name that isLambdaInExceptList does not exempt. With
 * the default shouldError of true, each hit is emitted as an error.
 */
package uk.co.zennevan.ktlintrules.rules

import com.pinterest.ktlint.core.Rule
import org.jetbrains.kotlin.KtNodeTypes
import org.jetbrains.kotlin.com.intellij.lang.ASTNode
import org.jetbrains.kotlin.com.intellij.psi.impl.source.tree.CompositeElement
import org.jetbrains.kotlin.com.intellij.psi.impl.source.tree.TreeUtil
import org.jetbrains.kotlin.com.intellij.psi.tree.TokenSet
import uk.co.zennevan.ktlintrules.utils.Utils

/**
 * A rule that reports lambdas without declared parameters that contain a nested lambda,
 * so the implicit `it` should be named explicitly.
 */
class NestedLambdaNamingRule(private val shouldError: Boolean = true) : Rule(RULE_ID) {

    override fun visit(
        node: ASTNode,
        autoCorrect: Boolean,
        emit: (offset: Int, errorMessage: String, canBeAutoCorrected: Boolean) -> Unit
    ) {
        // Skipped during format runs, so no auto-correction is ever offered.
        if (autoCorrect) return


        if (node is CompositeElement && node.elementType == KtNodeTypes.LAMBDA_EXPRESSION) {

            // Walks up looking for a PROPERTY_DELEGATE but stops at the nearest enclosing lambda.
            // So in val x by lazy { list.map { } } the outer lambda is skipped while the inner one
            // is still checked.
            val delegateNode = TreeUtil.findParent(
                node,
                TokenSet.create(KtNodeTypes.PROPERTY_DELEGATE),
                TokenSet.create(KtNodeTypes.LAMBDA_EXPRESSION)
            )

            if (delegateNode != null) {
                // Not concerned about delegate lambdas
                return
            }

            val functionLiteral = node.findChildByType(KtNodeTypes.FUNCTION_LITERAL)!!
            // The list exists only when parameters are written before an arrow, e.g. { item -> },
            // so implicit-it lambdas give an empty array.
            val parameters = functionLiteral.getChildren(TokenSet.create(KtNodeTypes.VALUE_PARAMETER_LIST))

            val functionBlock = functionLiteral.findChildByType(KtNodeTypes.BLOCK)!!
            val containsNestedLambdas = doesBlockHaveLambda(functionBlock)

            // For items.forEach { it.children.forEach { } }, the outer lambda has no parameters
            // and its block holds a dot-qualified call with a lambda. Its enclosing call, forEach,
            // is not exempt, so it is reported.
            if (parameters.isEmpty() && containsNestedLambdas && !isLambdaInExceptList(node)) {
                val message = "Lambda naming: ${node.text}"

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

    /**
     * Returns true if the block directly contains a dot qualified call that takes a lambda argument
     * e.g
     *
     * foo.methodCall {
     *
     * }
     *
     * Statements nested deeper, e.g. inside an `if`, are not looked at.
     */
    private fun doesBlockHaveLambda(block: ASTNode): Boolean {
        if (block.elementType != KtNodeTypes.BLOCK) throw IllegalArgumentException("Must pass block")
        // Only the first dot-qualified child is inspected. For a.b().c { } the top node's selector
        // is c { }, so it counts, while a bare call such as run { } without a receiver does not.
        return block.findChildByType(KtNodeTypes.DOT_QUALIFIED_EXPRESSION)
            ?.findChildByType(KtNodeTypes.CALL_EXPRESSION)
            ?.findChildByType(KtNodeTypes.LAMBDA_ARGUMENT)
            ?.findChildByType(KtNodeTypes.LAMBDA_EXPRESSION) != null
    }

    private fun isLambdaInExceptList(lambda: ASTNode): Boolean {
        if (lambda.elementType != KtNodeTypes.LAMBDA_EXPRESSION) throw IllegalArgumentException("Must pass lambda")

        // Finds the nearest CALL_EXPRESSION ancestor at any depth, usually the call receiving the
        // lambda. A null call or a null name makes the membership test false.
        val callExpression = TreeUtil.findParent(lambda, TokenSet.create(KtNodeTypes.CALL_EXPRESSION))
        return callExpression
            ?.findChildByType(KtNodeTypes.REFERENCE_EXPRESSION)
            ?.text in specialIgnoreCases
    }

    companion object {
        const val RULE_ID = "nested-lambda-naming"
        /**
         * Exact, case-sensitive names of calls whose lambdas are exempt.
         */
        private val specialIgnoreCases = listOf("main", "diskIO", "background", "setOnClickListener", "apply", "withContext", "launch", "runBlocking", "stub", "then", "runBlockingTest")
    }

}
