/*
 * Four functions, each wrapping the given string in a new Name.
 */
package app.config

import app.naming.Name

fun asName(name: String): Name = Name(name)

fun asLabel(name: String): Name = Name(name)

fun asKey(name: String): Name = Name(name)

fun asTitle(name: String): Name = Name(name)
