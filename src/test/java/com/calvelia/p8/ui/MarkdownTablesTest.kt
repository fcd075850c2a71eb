/*
 * Checks that splitMarkdownTables separates prose from a table, unescapes \| inside cells, and
 * leaves pipe lines within a code fence as prose.
 */
package com.calvelia.p8.ui

import org.junit.Assert.assertEquals
import org.junit.Test

class MarkdownTablesTest {
    @Test fun findsATableBetweenProseAndKeepsFencedPipesAsProse() {
        val md = "前言\n\n| 名称 | 值 |\n|---|:-:|\n| a | 1 |\n| b \\| c | 2 |\n\n结尾\n```\n| x |\n|---|\n```"
        assertEquals(
            listOf(
                MdBlock.Prose("前言"),
                MdBlock.Table(listOf("名称", "值"), listOf(listOf("a", "1"), listOf("b | c", "2"))),
                MdBlock.Prose("结尾\n```\n| x |\n|---|\n```"),
            ),
            splitMarkdownTables(md)
        )
    }
}
