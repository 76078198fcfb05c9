package com.elmelin.advert.websocket

/**
 * Event carrying a message pushed over the WebSocket.
 */
class WebSocketEvent(var message: String)
