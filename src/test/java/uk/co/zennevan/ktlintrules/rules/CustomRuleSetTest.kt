package uk.co.zennevan.ktlintrules.rules

import com.pinterest.ktlint.core.KtLint
import com.pinterest.ktlint.core.LintError
import com.pinterest.ktlint.core.Rule
import com.pinterest.ktlint.core.RuleSet
import com.pinterest.ktlint.core.RuleSetProvider
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.ServiceLoader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * Runs the rule set through ktlint-core's own [KtLint.lint] and [KtLint.format], keeping what the
 * rules report and what they print on standard output.
 */
class CustomRuleSetTest {

    /**
     * The rules exactly as the provider builds them; the helper uses them whenever a test passes
     * no rules of its own.
     */
    private val registered = CustomRuleSetProvider().get().rules

    /**
     * When format is true, the helper also asserts that formatting returns the input unchanged, so
     * the rules under test must not rewrite code.
     */
    private fun lint(code: String, vararg rules: Rule = registered, format: Boolean = false): Pair<List<String>, String> {
        val errors = mutableListOf<LintError>()
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // Autoflush is on so that each printed warning reaches the buffer before it is read.
        System.setOut(PrintStream(out, true))
        try {
            val params = KtLint.ExperimentalParams(text = code, ruleSets = listOf(RuleSet("custom", *rules)), cb = { e, _ -> errors += e })
            if (format) assertEquals(code, KtLint.format(params)) else KtLint.lint(params)
        } finally {
            System.setOut(stdout)
        }
        return errors.map { "${it.line}:${it.col} ${it.ruleId} ${it.detail}" } to out.toString()
    }

    @Test
    fun `ktlint finds the custom rule set through ServiceLoader`() {
        // single() fails if the classpath registers no RuleSetProvider or more than one.
        val provider = ServiceLoader.load(RuleSetProvider::class.java).single()
        val ruleSet = provider.get()
        assertEquals(CustomRuleSetProvider::class.java, provider.javaClass)
        assertEquals("custom", ruleSet.id)
        assertEquals(listOf("named-parameters", "nested-lambda-naming"), ruleSet.rules.map { it.id })
    }

    @Test
    fun `named-parameters as registered prints a warning and reports nothing`() {
        val code = "class Foo {\n    fun f() = g(1, 2, 3)\n    fun h() = g(company.a(), company.b(), company.c())\n}\n"
        // The warning starts with the enclosing class name, and one line is printed for each call
        // with three positional arguments.
        val expected = "Foo: WARNING - Named parameters: g(1, 2, 3)\nFoo: WARNING - Named parameters: g(company.a(), company.b(), company.c())\n"
        assertEquals(emptyList<String>() to expected, lint(code))
    }

    @Test
    fun `nested-lambda-naming as registered reports an error`() {
        val code = "fun f(x: Int) {\n    run {\n        x.let { y -> y }\n    }\n}\n"
        val lambda = "{\n        x.let { y -> y }\n    }"
        // Position 2:9 is the opening brace of the outer run lambda, after four spaces, "run" and
        // a space. The detail quotes that whole outer lambda.
        assertEquals(listOf("2:9 custom:nested-lambda-naming Error - Lambda naming: $lambda") to "", lint(code))
    }

    @Test
    fun `named-parameters lets through ignored names, short or named arguments, matchers and trailing lambdas`() {
        val code = """
            class Foo {
                fun f() {
                    mutableListOf(1, 2, 3)
                    Pair(1, 2, 3)
                    inflate(1, 2, 3)
                    g(1, 2)
                    g(a = 1, b = 2, c = 3)
                    g(any(), anyList(), anyInt())
                    g { 1 }
                }
            }
        """.trimIndent()
        assertEquals(emptyList<String>() to "", lint(code))
    }

    @Test
    fun `named-parameters errors when built with true and prints no class outside one`() {
        val code = "fun f() = g(1, 2, 3)\n"
        val error = "1:11 custom:named-parameters Error - Named parameters: g(1, 2, 3)"
        assertEquals(listOf(error) to "", lint(code, NamedParametersRule(true)))
        // With no enclosing class, the printed warning has no "Foo: " prefix.
        assertEquals(emptyList<String>() to "WARNING - Named parameters: g(1, 2, 3)\n", lint(code, NamedParametersRule()))
    }

    @Test
    fun `nested-lambda-naming lets through named parameters, lazy delegates and exempt calls`() {
        val code = """
            class Foo(val x: Int) {
                val a by lazy { x.let { y -> y } }
                fun f() {
                    run { z -> x.let { y -> y } }
                    x.apply { x.let { y -> y } }
                }
            }
        """.trimIndent()
        assertEquals(emptyList<String>() to "", lint(code))
    }

    @Test
    fun `nested-lambda-naming prints a warning when built with false`() {
        val code = "class Foo {\n    fun f(x: Int) = run { x.let { y -> y } }\n}\n"
        val expected = "Foo: WARNING - Lambda naming: { x.let { y -> y } }\n"
        assertEquals(emptyList<String>() to expected, lint(code, NestedLambdaNamingRule(false)))
    }

    @Test
    fun `a format pass reports and prints nothing`() {
        val code = "class Foo {\n    fun f(x: Int) = g(1, 2, run { x.let { y -> y } })\n}\n"
        // This code would trigger both rules under lint, yet a format pass yields no errors and no
        // printed output.
        assertEquals(emptyList<String>() to "", lint(code, NamedParametersRule(true), NestedLambdaNamingRule(), format = true))
    }
}
