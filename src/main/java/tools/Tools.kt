/*
 * Declares four tool classes with no behaviour; two hold a fragment activity.
 */
package tools

import androidx.fragment.app.FragmentActivity

class ToolRegistry

class ToolConfig

class ToolHandler(val activity: FragmentActivity)

class ToolLauncher(val activity: FragmentActivity)
