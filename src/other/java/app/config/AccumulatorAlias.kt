package app.config

import firestore.query.AliasedExpr
import firestore.query.AliasedSchema
import firestore.query.ExprOptions

/**
 * Merges one or more [AliasedExpr] accumulators into a single [AliasedSchema] object.
 *
 * @param accumulator The first [AliasedExpr] accumulator to be included.
 * @param additionalAccumulators Optional additional [AliasedExpr] accumulators to be included.
 * @return A new [AliasedSchema] containing all the provided accumulators.
 * @throws IllegalArgumentException If any accumulator has a duplicate alias.
 */
fun combineAccumulators(
    accumulator: AliasedExpr,
    vararg additionalAccumulators: AliasedExpr
): AliasedSchema {
    // The first accumulator cannot collide, so it seeds the map without a check.
    var accumulators = mapOf(Pair(accumulator.alias, accumulator.type))
    var alias: String
    for (expr in additionalAccumulators) {
        alias = expr.alias
        // Each alias is checked against all earlier ones, including the first. For example,
        // aliases a, b, a fail on the third.
        if (accumulators.containsKey(alias)) {
            throw IllegalArgumentException("Duplicate alias: '$alias'")
        }
        // Each addition makes a new map that keeps insertion order.
        accumulators = accumulators + Pair(alias, expr.type)
    }
    return AliasedSchema(accumulators, emptyMap(), ExprOptions.DEFAULT)
}
