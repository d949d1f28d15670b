/*
 * Gives each reader event a numeric code and a Chinese message. Codes 0–2 report initialisation,
 * 10–16 report card search and reading, and 100–106 name the kind of card that was read. Listeners
 * receive only the Int code, so callers compare against values such as CARD_SB.code.
 */
package com.vallerex.enums

enum class StatusCode(val code: Int, val msg: String) {
    ININ_OK(0, "初始化成功"),
    ININ_ING(1, "正在初始化"),
    ININ_FAILE(2, "初始化失败"),
    FIND_CARD_START(10, "开始寻卡"),
    FIND_CARD_SUCCESS(11, "寻卡成功"),
    READCARD_START(12, "开始读卡"),
    READCARD_READING(13, "正在读卡"),
    READCARD_SUCCESS(14, "读卡成功"),
    READCARD_FAILE(15, "读卡失败"),
    READ_UID_FAILE(16, "读取卡片UID失败"),
    CARD_IDCARD(100, "居民身份证"),
    CARD_IDCARD_GAT(101, "港澳台居民居住证"),
    CARD_IDCARD_FOREIGN(102, "外国人永久居留身份证"),
    CARD_IDCARD_FOREIGN_OLD(103, "外国人永久居留身份证(旧版)"),
    CARD_SB(104, "社保卡"),
    CARD_IC(105, "IC卡"),
    CARD_BANK(106, "银行卡"),
}
