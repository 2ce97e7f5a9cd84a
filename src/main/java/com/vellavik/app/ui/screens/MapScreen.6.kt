package com.vellavik.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.vellavik.app.data.model.Gig
import com.vellavik.app.ui.theme.vellaVikGreen
import com.vellavik.app.ui.theme.vellaVikMuted
import com.vellavik.app.ui.theme.vellaVikOnBackground
import com.vellavik.app.ui.theme.vellaVikOrange
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

@Composable
private fun GigRow(gig: Gig, onGetTickets: (String) -> Unit) {
    // Falls back to the raw date string when it can't be parsed.
    val formattedDate = remember(gig.date) {
        runCatching {
            // LocalDate.parse accepts only ISO dates such as "2024-05-01". Any other format throws
            // and falls back to the raw string.
            LocalDate.parse(gig.date).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
        }.getOrDefault(gig.date)
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weighted column takes the width left after the button, so long titles ellipsize
        // instead of pushing the button off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = gig.title,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
                color = vellaVikOnBackground,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = buildString {
                    append(formattedDate)
                    if (gig.venue.isNotBlank()) append(" · ${gig.venue}")
                    // The city is skipped when it is blank or exactly equals the venue, so a venue
                    // named after its city isn't printed twice. The comparison is case-sensitive.
                    if (gig.city.isNotBlank() && gig.city != gig.venue) append(", ${gig.city}")
                },
                style = MaterialTheme.typography.labelSmall,
                color = vellaVikMuted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            gig.price?.let { price ->
                Text(
                    text = price,
                    style = MaterialTheme.typography.labelSmall,
                    color = vellaVikGreen
                )
            }
        }
        if (gig.ticketUrl != null) {
            // The spacer is added only with the button, so rows without tickets have no trailing
            // gap.
            Spacer(Modifier.width(8.dp))
            FilledTonalButton(
                onClick = { onGetTickets(gig.ticketUrl) },
                colors = ButtonDefaults.filledTonalButtonColors(
                    containerColor = vellaVikOrange.copy(alpha = 0.15f),
                    contentColor = vellaVikOrange
                ),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
            ) {
                Text(
                    "Tickets",
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

/** Formats an amount given in minor units with its currency symbol. */
private fun formatTipAmount(minor: Int, currency: String): String {
    val symbol = when (currency.uppercase()) {
        "EUR" -> "€"
        "GBP" -> "£"
        "USD" -> "$"
        else -> "$currency "
    }
    val major = minor / 100.0
    // Whole amounts drop the decimals, so 1500 gives "€15" and 1550 gives "€15.50". "%.2f" uses
    // the default locale's decimal separator.
    return if (minor % 100 == 0) "$symbol${minor / 100}" else "$symbol${"%.2f".format(major)}"
}
