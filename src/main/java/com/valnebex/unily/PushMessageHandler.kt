package com.valnebex.unily

import notifications.MessageHandler

class PushMessageHandler : MessageHandler
