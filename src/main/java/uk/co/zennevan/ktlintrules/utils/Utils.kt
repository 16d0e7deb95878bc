package uk.co.zennevan.ktlintrules.utils

import org.jetbrains.kotlin.KtNodeTypes
import org.jetbrains.kotlin.com.intellij.lang.ASTNode
import org.jetbrains.kotlin.com.intellij.psi.impl.source.tree.TreeUtil
import org.jetbrains.kotlin.psi.KtClass

/**
 * Stateless holder for AST lookups shared by the lint rules; each function reads the tree only and
 * never changes it.
 */
object Utils {

    /** Nearest enclosing class of [node], or null if there is none */
    internal fun getOuterClass(node: ASTNode?): KtClass? =
        (TreeUtil.findParent(node, KtNodeTypes.CLASS)?.psi as? KtClass)
}
