/*
 * Chooses which reader ReadSettingBuilder.buildCreate builds: NFC, or a SAM reader over USB.
 */
package com.vallerex.enums

enum class ReadCardType { NFC, SAM_USB_Multid }
