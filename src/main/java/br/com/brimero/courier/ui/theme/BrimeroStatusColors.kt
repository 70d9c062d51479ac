package br.com.brimero.courier.ui.theme

import androidx.compose.ui.graphics.Color

/** Cores de status agrupadas; por padrão, as de [BrimeroColors]. */
public data class BrimeroStatusColors(
    public val success: Color = BrimeroColors.Success,
    public val successSoft: Color = BrimeroColors.SuccessSoft,
    public val warning: Color = BrimeroColors.Warning,
    public val warningSoft: Color = BrimeroColors.WarningSoft,
    public val info: Color = BrimeroColors.Info,
    public val infoSoft: Color = BrimeroColors.InfoSoft,
    public val boardOk: Color = BrimeroColors.BoardOk,
)
