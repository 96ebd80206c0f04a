// Hotwire Native stand-in (not served here): the address of a screen.
package dev.hotwire.navigation.destinations

annotation class HotwireDestinationDeepLink(val uri: String)
