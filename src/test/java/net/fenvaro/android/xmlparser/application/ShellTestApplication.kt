package net.fenvaro.android.xmlparser.application

/** The app shell's base without the screens BaseApplication names, for tests of the shell itself. */
class ShellTestApplication : AbstractApplication()
