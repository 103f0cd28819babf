/*
 * Enum of three WebSocket connection states: offline, connecting or connected.
 */
package com.ixnora.ttsnote.engine.edgetts.services;

public enum WebSocketState {
  OFFLINE,
  CONNECTED,
  CONNECTING
}
