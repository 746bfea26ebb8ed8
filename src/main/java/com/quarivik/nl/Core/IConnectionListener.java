/*
 * Receives a Connection's connect, disconnect and each received text line.
 */
package com.quarivik.nl.Core;

public interface IConnectionListener
{
  public void connected(Connection con);
  public void disconnected(Connection con);
  public void sendXml(String xml);
}
