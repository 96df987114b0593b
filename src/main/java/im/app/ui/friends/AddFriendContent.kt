/*
 * Lays out the add-friend screen as one scrolling column. Entry rows sit at the top, and the
 * user's own QR code with a caption sits at the bottom. Every action is a callback from the
 * caller, and the QR code is drawn from the account session.
 */
package im.app.ui.friends

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.jk.im.R

import im.app.AccountSession
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImRadius
import im.app.ui.theme.ImType
import im.core.model.User

/** 添加朋友：扫一扫 / 组织架构（非个人账号）/ 手机联系人入口，
 *  下半部是自己的二维码（点它跳「我的二维码」）和手机号（没有则换成「我的二维码」）。 */
@Composable
internal fun BoxWithConstraintsScope.AddFriendContent(
    openScan: () -> Unit,
    personal: Boolean,
    openOrg: () -> Unit,
    openPhoneContacts: () -> Unit,
    openMyQr: () -> Unit,
    me: User?,
    c: ImColors,
    account: AccountSession,
) {
    // The minimum height equals the box's maxHeight, and SpaceBetween then pins the QR section to
    // the bottom on tall screens. When the content is taller than that, the column grows and
    // scrolls instead.
    Column(
        Modifier
            .fillMaxWidth().verticalScroll(rememberScrollState())
            .heightIn(min = maxHeight),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start,
    ) {
        // 顶部入口
        Column(Modifier.padding(top = 4.dp)) {
            EntryRow(R.drawable.ic_qr_code_scanner, "扫一扫", openScan)
            // Hidden for personal accounts, so they see only scan and phone contacts.
            if (!personal) EntryRow(R.drawable.ic_account_tree, "组织架构", openOrg)
            EntryRow(R.drawable.ic_contacts, "手机联系人", openPhoneContacts)
        }
        // 下半部：QR + 底部说明
        Column(
            Modifier
                .fillMaxWidth()
                .padding(top = 40.dp, bottom = 36.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Clip comes before clickable, so the touch feedback follows the rounded corners. The
            // 8dp padding lies inside the tappable area, around the 184dp code.
            Box(
                Modifier
                    .clip(RoundedCornerShape(ImRadius.small))
                    .clickable(onClick = openMyQr)
                    .padding(8.dp),
            ) { MyQrCode(account, 184.dp) }
            Spacer(Modifier.height(20.dp))
            // A null user and a missing phone both give an empty string, so the caption falls back
            // to the QR label: a user without a phone sees 我的二维码.
            val phone = me?.phone.orEmpty()
            val caption = if (phone.isNotEmpty()) "我的手机号：$phone" else "我的二维码"
            Text(
                caption,
                color = c.text2,
                style = ImType.value,
                textAlign = TextAlign.Center,
            )
        }
    }
}
