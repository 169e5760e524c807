/*
 * Syntax tree for calculator expressions: leaves hold number text or a constant name, and the
 * other variants wrap child nodes.
 */
package com.dorlarex.calculator.core

/** AST node. */
sealed class Node {
    data class Number(val text: String) : Node()
    data class Const(val name: String) : Node()
    data class Unary(val op: Char, val arg: Node) : Node()
    data class Binary(val op: Char, val left: Node, val right: Node) : Node()
    data class Postfix(val op: Char, val arg: Node) : Node()
    data class Call(val fn: String, val arg: Node) : Node()
}
