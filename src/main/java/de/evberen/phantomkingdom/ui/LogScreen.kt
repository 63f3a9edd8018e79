/*
 * Renders a scrollable log view whose contents and actions come entirely from the caller: the
 * lines plus share and clear callbacks. A derived flag records whether the last visible row lies
 * within the final three entries, and an effect keyed on the line count reads it to jump to the
 * newest line. When the list is empty, a placeholder replaces the list and both actions are
 * disabled.
 */
package de.evberen.phantomkingdom.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.evberen.phantomkingdom.LogLine

/**
 * Shows the log lines below a header with share and clear actions,
 * colouring each line by its level.
 */
@Composable
fun LogScreen(
    lines: List<LogLine>,
    onShare: () -> Unit,
    onClear: () -> Unit,
    contentPadding: PaddingValues,
) {
    // Status colours come from a composition local, so the error and busy tints follow whatever
    // theme provider wraps this screen.
    val statusColors = LocalStatusColors.current
    val listState = rememberLazyListState()
    // Within the last three counts as the end. For example, with 50 items the flag is true while
    // the last visible index is 47 or more and false at 46, so a newly appended line still counts
    // as being at the end.
    val atEnd by remember {
        derivedStateOf {
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()
            (last?.index ?: -1) >= listState.layoutInfo.totalItemsCount - 3
        }
    }
    // stick to the end while lines arrive and the user hasn't scrolled back
    LaunchedEffect(lines.size) {
        // The empty check keeps the target index from becoming -1. The jump is instant rather than
        // animated, so a burst of lines won't queue up scroll animations.
        if (lines.isNotEmpty() && atEnd) listState.scrollToItem(lines.size - 1)
    }
    Column(
        Modifier
            .fillMaxSize()
            .padding(contentPadding),
    ) {
        LogoHeader()
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, top = 8.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Log",
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f),
            )
            // Sharing and clearing have nothing to act on when there are no lines, so both buttons
            // are disabled in that case.
            IconButton(onClick = onShare, enabled = lines.isNotEmpty()) {
                Icon(Icons.Default.Share, "share log")
            }
            IconButton(onClick = onClear, enabled = lines.isNotEmpty()) {
                Icon(Icons.Default.Delete, "clear log")
            }
        }
        // The list state stays remembered even while this branch hides the list, so the scroll
        // position survives a clear.
        if (lines.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    "Nothing logged yet",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            LazyColumn(
                state = listState,
                contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 16.dp),
            ) {
                // The index is ignored. Rows are keyed by position, so clearing or trimming lines
                // rebinds rows rather than moving them.
                itemsIndexed(lines) { _, line ->
                    Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
                        Text(
                            line.time,
                            color = MaterialTheme.colorScheme.outline,
                            fontSize = 12.sp,
                            fontFamily = FontFamily.Monospace,
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(
                            line.text,
                            color = when (line.level) {
                                0 -> statusColors.bad
                                1 -> statusColors.busy
                                3 -> MaterialTheme.colorScheme.onSurfaceVariant
                                else -> MaterialTheme.colorScheme.onSurface
                            },
                            fontSize = 12.sp,
                            lineHeight = 16.sp,
                            fontFamily = FontFamily.Monospace,
                        )
                    }
                }
            }
        }
    }
}
