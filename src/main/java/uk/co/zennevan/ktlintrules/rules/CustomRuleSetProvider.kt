package uk.co.zennevan.ktlintrules.rules

import com.pinterest.ktlint.core.RuleSet
import com.pinterest.ktlint.core.RuleSetProvider

/**
 * Ktlint uses this class to load the custom rule sets, by instantiating
 * an instance, and calling [get] to find the current ruleset.
 */
class CustomRuleSetProvider : RuleSetProvider {
    override fun get(): RuleSet {
        // Both rules are registered under the "custom" set id; NamedParametersRule is built with
        // false, so it only prints warnings and never emits.
        return RuleSet(
            "custom",
            NamedParametersRule(false),
            NestedLambdaNamingRule()
        )
    }
}
