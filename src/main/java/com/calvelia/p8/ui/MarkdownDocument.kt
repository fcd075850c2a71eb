/*
 * Turns a markdown string into a column of prose and bordered tables. splitMarkdownTables walks
 * the lines once and tracks whether it is inside a code fence. It cuts out pipe tables, using
 * parseTableRow to split each table line into cells, and returns an ordered list of MdBlock
 * values. MarkdownDocument caches that list per input string and renders it in order. Prose goes
 * to MarkdownText. Tables go through MdTable, MdTableRow and MdCell, which share only the constant
 * border and stripe colours.
 */
package com.calvelia.p8.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Used for the outer frame, the 1dp column separators and the divider drawn under each row.
 */
private val TableBorder = Color(0xFF2B3242)
private val TableHeaderBg = Color(0xFF1E2533)
private val TableOddBg = Color(0xFF161B26)

/** A delimiter row: `---` cells, optionally `:`-aligned, with at least one `|` between or around them. */
private val TABLE_DELIMITER = Regex("""^(?=.*\|)\s*\|?\s*:?-+:?\s*(\|\s*:?-+:?\s*)*\|?\s*$""")

/**
 * Renders a chat/document response as mixed prose + tables. Everything *other
 * than* a pipe table is passed straight to the existing [MarkdownText] renderer,
 * so this only adds real bordered, column-aligned tables.
 */
@Composable
fun MarkdownDocument(
    markdown: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = 14.sp,
    lineHeight: TextUnit = 21.sp,
) {
    // Keyed on the markdown string, so the text is split again only when the string changes, not
    // on every recomposition.
    val blocks = remember(markdown) { splitMarkdownTables(markdown) }
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        blocks.forEach { block ->
            when (block) {
                is MdBlock.Prose ->
                    if (block.text.isNotBlank()) {
                        MarkdownText(block.text, Modifier.fillMaxWidth(), color, fontSize, lineHeight)
                    }
                is MdBlock.Table ->
                    MdTable(block.header, block.rows, color, fontSize, lineHeight)
            }
        }
    }
}

@Composable
private fun MdTable(
    header: List<String>,
    rows: List<List<String>>,
    color: Color,
    fontSize: TextUnit,
    lineHeight: TextUnit,
) {
    // The column count is the widest of the header and all rows, and at least 1. For example, a
    // two-cell header with one three-cell row gives 3 columns, and the short rows get empty
    // trailing cells.
    val cols = maxOf(header.size, rows.maxOfOrNull { it.size } ?: 0).coerceAtLeast(1)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .border(1.dp, TableBorder, RoundedCornerShape(8.dp)),
    ) {
        // Striping counts data rows from zero, so the second, fourth and later even-positioned
        // data rows get TableOddBg, while the header always gets its own colour.
        MdTableRow(cells = header, cols = cols, isHeader = true, odd = false, color, fontSize, lineHeight)
        rows.forEachIndexed { i, row ->
            MdTableRow(cells = row, cols = cols, isHeader = false, odd = i % 2 == 1, color, fontSize, lineHeight)
        }
    }
}

@Composable
private fun MdTableRow(
    cells: List<String>,
    cols: Int,
    isHeader: Boolean,
    odd: Boolean,
    color: Color,
    fontSize: TextUnit,
    lineHeight: TextUnit,
) {
    val bg = when {
        isHeader -> TableHeaderBg
        odd -> TableOddBg
        else -> Color.Transparent
    }
    val cellColor = if (isHeader) MaterialTheme.colorScheme.onSurface else color
    // IntrinsicSize.Min sizes the row to its tallest cell, so fillMaxHeight on each separator
    // stretches it to exactly that height.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(bg)
            .height(IntrinsicSize.Min),
        verticalAlignment = Alignment.Top,
    ) {
        // Every row draws the same number of equally weighted boxes, so columns line up across
        // rows whatever the cell contents.
        repeat(cols) { c ->
            Box(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 9.dp, vertical = 7.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                val text = cells.getOrNull(c).orEmpty()
                MdCell(text, isHeader, cellColor, fontSize, lineHeight)
            }
            // Separators go only between columns; the left and right edges come from the table's
            // border.
            if (c < cols - 1) {
                Box(modifier = Modifier.width(1.dp).fillMaxHeight().background(TableBorder))
            }
        }
    }
    // Horizontal divider under every row (header included).
    Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(TableBorder))
}

/** Routes a non-header cell through the full markdown renderer only when it has markup. */
@Composable
private fun MdCell(
    s: String,
    isHeader: Boolean,
    color: Color,
    fontSize: TextUnit,
    lineHeight: TextUnit,
) {
    val t = s.trim()
    // An empty cell draws nothing, but its weighted Box still holds its column width.
    if (t.isEmpty()) return
    // Header cells are always plain Text. A body cell with any of these characters, such as "a_b"
    // or "[x]", goes through MarkdownText; otherwise the cheaper Text is used.
    val needsInline = !isHeader && (
        t.contains('$') || t.contains("**") || t.contains("`") ||
            t.contains("[") || t.contains("_") || t.contains("*"))
    if (needsInline) {
        MarkdownText(t, Modifier.fillMaxWidth(), color, fontSize, lineHeight)
    } else {
        Text(t, color = color, fontSize = fontSize, lineHeight = lineHeight)
    }
}

/**
 * Splits markdown into prose and pipe-table blocks. Lines inside ``` / ~~~ fences
 * always stay prose; a table starts at a line with `|` followed by a delimiter row
 * and runs while lines are non-blank and contain `|`.
 */
fun splitMarkdownTables(markdown: String): List<MdBlock> {
    val lines = markdown.split('\n')
    val blocks = mutableListOf<MdBlock>()
    val prose = StringBuilder()

    // Drops leading and trailing newlines, skips blank prose and always clears the builder.
    // Calling it before a table keeps prose and tables in source order.
    fun flushProse() {
        val text = prose.toString().trim('\n')
        if (text.isNotBlank()) {
            blocks.add(MdBlock.Prose(text))
        }
        prose.setLength(0)
    }

    var i = 0
    var inFence = false
    while (i < lines.size) {
        val line = lines[i]
        val trimmed = line.trimStart()
        // Either fence marker flips the state, and the fence line itself stays in prose. While
        // inside a fence, no table detection happens.
        if (trimmed.startsWith("```") || trimmed.startsWith("~~~")) {
            inFence = !inFence
            prose.append(line).append('\n')
            i++
            continue
        }
        // A table needs a line containing a pipe, followed by a delimiter row. For example, "a |
        // b" then "--- | :---:" starts a table with header ["a", "b"].
        if (!inFence && line.contains('|') && i + 1 < lines.size && TABLE_DELIMITER.matches(lines[i + 1])) {
            val header = parseTableRow(line)
            val rows = mutableListOf<List<String>>()
            // Skips both the header line and the delimiter row.
            i += 2
            // The body ends at the first blank line or the first line without a pipe. That line is
            // not consumed here, so the outer loop handles it next.
            while (i < lines.size && lines[i].contains('|') && lines[i].isNotBlank()) {
                rows.add(parseTableRow(lines[i]))
                i++
            }
            flushProse()
            blocks.add(MdBlock.Table(header, rows))
            continue
        }
        prose.append(line).append('\n')
        i++
    }
    // Flushes any prose left after the last table.
    flushProse()
    return blocks
}

/** Splits one table line into trimmed cells; an escaped `\|` stays a literal pipe. */
fun parseTableRow(line: String): List<String> {
    var s = line.trim()
    if (s.startsWith("|")) {
        s = s.substring(1)
    }
    // One outer leading and trailing pipe are removed, but a trailing escaped pipe is kept. For
    // example, "| a | b |" becomes " a | b ", which gives ["a", "b"].
    if (s.endsWith("|") && !s.endsWith("\\|")) {
        s = s.dropLast(1)
    }
    val cells = mutableListOf<String>()
    val cell = StringBuilder()
    var i = 0
    while (i < s.length) {
        val ch = s[i]
        // The backslash is dropped and a literal pipe joins the current cell without splitting it.
        if (ch == '\\' && i + 1 < s.length && s[i + 1] == '|') {
            cell.append('|')
            i += 2
            continue
        }
        if (ch == '|') {
            cells.add(cell.toString().trim())
            cell.setLength(0)
        } else {
            cell.append(ch)
        }
        i++
    }
    // The last cell is always added. A line with no pipe therefore gives one cell, and "a||b"
    // gives ["a", "", "b"].
    cells.add(cell.toString().trim())
    return cells
}

/** One block of [splitMarkdownTables]' result. */
sealed class MdBlock {
    /**
     * Text has its outer newlines trimmed and is never blank.
     */
    data class Prose(val text: String) : MdBlock()
    /**
     * The header and rows may have different cell counts; MdTable makes them even when it draws.
     */
    data class Table(val header: List<String>, val rows: List<List<String>>) : MdBlock()
}
