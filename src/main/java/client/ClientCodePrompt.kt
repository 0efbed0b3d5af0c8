package client

import androidx.fragment.app.FragmentActivity
import com.valnebex.unily.ClientCodeStore

class ClientCodePrompt(val activity: FragmentActivity, val clientCodeStore: ClientCodeStore)
