/*
 * Declares how a Connection is built from state listeners, channel specs and initial observers;
 * ConnectionManager calls it once.
 */
package app.connection;

import java.util.List;

import app.connection.observer.ConnectObserver;
import app.connection.pending.ChannelSpec;
import p.a.e.c.d.state.ConnStateListener;

public interface ConnectionFactory {
  /**
   * 创建一个 Connection 实例
   */
  Connection create(List<ConnStateListener> listeners, List<ChannelSpec> channelSpecs, List<ConnectObserver> initObservers);
}
