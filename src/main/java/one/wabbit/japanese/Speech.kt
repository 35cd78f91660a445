package one.wabbit.japanese

import java.io.File

private fun File.readTextOrNull() = if (exists()) readText() else null
