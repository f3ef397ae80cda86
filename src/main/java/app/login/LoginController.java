/*
 * Drives login over one ConnChannel. login() sends the login command with the configured params,
 * tags the send with the channel type, and arms a timeout task that reports a LoginTimeoutEvent.
 * onResponse routes replies: a login reply cancels the timeout and resets the backoff, then
 * reports success (storing the gid) or failure. A failure schedules a throttled retry of login().
 * A RELOGIN code makes the next login mark its body as a reload. reset() stops both timers and
 * drops the channel, after which login and the result handlers do nothing.
 */
package app.login;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.conn.AppContext;
import app.connection.config.ConnConfig;
import app.connection.ConnChannel;
import app.login.event.LoginResultEvent;
import app.login.event.LoginTimeoutEvent;
import app.conn.message.ConnMessage;
import app.protocol.constants.ConnSettings;
import app.protocol.constants.ResCodes;
import app.retry.Backoff;
import app.retry.DelayedTask;
import app.conn.callback.SendCallback;
import app.conn.util.ByteUtils;
import app.conn.util.ConnLog;

import tech.fenmeria.comm.conn.core.uint.UInt16;

public class LoginController {

  private static final UInt16 loginCommand = ConnSettings.LOGIN;
  private final DelayedTask timeoutTimer;
  private final Backoff retryTimer;
  /**
   * Set at the start of each login; success and failure subtract it from the current time to
   * report the cost.
   */
  private volatile long loginStartTime = ByteUtils.now();
  /**
   * Set by a RELOGIN response and consumed by the next login() call.
   */
  private volatile boolean reloadRequired = false;
  private volatile boolean loggingIn;
  private volatile boolean loggedIn;
  /**
   * Not final: reset() clears it, so each method copies it to a local and checks for null before
   * use.
   */
  private ConnChannel channel;

  public LoginController(ConnChannel channel) {
    this.channel = channel;
    final ConnConfig config = AppContext.getConfig();
    // 超时任务
    timeoutTimer = new DelayedTask(
        config.getScheduler(), config.getLoginTimeout(), TimeUnit.MILLISECONDS);
    // 重试任务
    retryTimer = new Backoff(
        400, 1.5f, 2000);
  }

  public static LoginController create(ConnChannel channel) {
    return new LoginController(channel);
  }

  private void scheduleRetry() {
    final ConnConfig config = AppContext.getConfig();
    // The retry re-enters login() through the scheduler, so it uses whatever channel is held when
    // it fires and does nothing after reset.
    retryTimer.runThrottled(config.getScheduler(), this::login);
  }

  public boolean isLoggedIn() {
    return loggedIn;
  }

  public void login() {
    final ConnChannel ch = channel;
    if (ch == null) {
      return;
    }

    loggingIn = true;
    loggedIn = false;
    loginStartTime = ByteUtils.now();
    final JSONObject body = AppContext.getConfig().getLoginParams();
    // 系统检测出重载后需要标记一波
    if (reloadRequired) {
      markReload(body);
      // The flag is cleared after one use, so only the first login after a RELOGIN carries
      // is_reload.
      reloadRequired = false;
    }

    ConnLog.info(
        "Login", logPrefix("ready to login"));

    ch.confirmAddress(ch.getUid(), ch.getAddress());

    // 携带type
    JSONObject extra = new JSONObject();
    try {
      extra.put("proto-type", ch.getType());
    } catch (JSONException e) {
      // A failed put leaves extra without the type, and the send still goes ahead.
      e.printStackTrace();
    }

    // 执行发送逻辑
    ch.sendWithExtra(loginCommand, body, extra,
        new SendCallback() {
          @Override
          public void onFailed(int code, String msg) {
            ConnLog.error(
                "Login",
                logPrefix(
                    String.format(
                        "login send outbound failed: code=%s msg=%s",
                        code, msg)));
            // A send failure counts as a failed login: the int code is wrapped as UInt16 and
            // listeners get a failure event.
            onLoginFailed(UInt16.of(code), msg);
            scheduleRetry();
          }

          @Override
          public void onSent() {
            ConnLog.info(
                "Login",
                logPrefix("login send success"));
          }
        });

    // 超时控制
    timeoutTimer.schedule(
        () ->
            ch.notifyTimeout(
                new LoginTimeoutEvent(
                    timeoutTimer.getDelayMillis(),
                    ch.getType(),
                    ch.getAddress()
                )));
  }

  /**
   * Resends the login command with the current params but without extra data, timeout or retry; a
   * failure is only logged.
   */
  public void refreshAtomInfo() {
    final ConnChannel ch = channel;
    if (ch == null) {
      return;
    }

    final JSONObject body =
        AppContext.getConfig().getLoginParams();

    ch.send(
        loginCommand,
        body,
        new SendCallback() {
          @Override
          public void onFailed(int code, String msg) {
            ConnLog.error(
                "Login",
                logPrefix(String.format("refreshAtomInfo send failed: code=%s msg=%s", code, msg)));
          }

          @Override
          public void onSent() {
            ConnLog.info(
                "Login",
                logPrefix("refreshAtomInfo send success"));
          }
        });
  }

  private void onLoginSuccess(ConnMessage msg) {
    final ConnChannel ch = channel;
    if (ch != null) {
      final long cost = ByteUtils.now() - loginStartTime;
      loggingIn = false;
      loggedIn = true;

      handleLoginResult(msg);
      ConnLog.info("Login", logPrefix("login success"));
      ch.notifyLoginSuccess(
          new LoginResultEvent(
              true,
              msg.getText(),
              msg.code,
              cost,
              ch.getType(),
              ch.getUid(),
              ch.getAddress()));
    }
  }

  public boolean isLoggingIn() {
    return loggingIn;
  }

  private void onLoginResponse(ConnMessage msg) {
    ConnLog.info(
        "Login", logPrefix("login response: " + msg));
    // 这里注意, 无论成功失败, 都要清空重试逻辑
    retryTimer.reset();
    timeoutTimer.cancel();

    // 登录逻辑开始
    if (ByteUtils.isSuccess(msg)) {
      onLoginSuccess(msg);
    } else {
      onLoginFailed(msg.code, "server code = " + msg.code);
    }
  }

  public void reset() {
    loggingIn = false;
    loggedIn = false;
    retryTimer.cancelPending();
    timeoutTimer.cancel();
    // After this, login, refreshAtomInfo and the success and failure paths all see a null channel
    // and return early.
    channel = null;
  }

  public void onResponse(ConnMessage msg) {
    // 登录逻辑
    if (loginCommand.equals(msg.cmd)) {
      onLoginResponse(msg);
    } else if (msg.code.equals(ResCodes.RELOGIN)) {
      this.reloadRequired = true;
      // loggedIn is left unchanged; only loggingIn is cleared.
      this.loggingIn = false;
    }
  }

  private void onLoginFailed(UInt16 code, String msg) {
    final ConnChannel ch = channel;
    if (ch != null) {
      // 失败打点
      final long cost = ByteUtils.now() - loginStartTime;
      loggingIn = false;
      loggedIn = false;
      ConnLog.warn("Login", logPrefix("login failed, reLogin"));
      ch.notifyLoginFailure(
          new LoginResultEvent(
              false,
              msg,
              code,
              cost,
              ch.getType(),
              ch.getUid(),
              ch.getAddress()));
      // 失败后重试登录逻辑
      scheduleRetry();
    }
  }

  private void handleLoginResult(ConnMessage msg) {
    final ConnChannel ch = channel;
    if (ch != null) {
      ByteUtils.parseJson(
          msg.getBody(),
          body -> {
            // A reply body without gid passes optString's default to setGid.
            final String gid = body.optString("gid");
            ConnLog.info(
                "Login",
                logPrefix(
                    "login result, gid: "
                        + gid
                        + ", retCode: "
                        + body.optInt("retcode")));
            ch.setGid(gid);
          });
    }
  }

  private void markReload(JSONObject body) {
    try {
      // The flag is written into the params object that login() took from the config.
      body.put("is_reload", true);
    } catch (JSONException e) {
      // impossible
      throw new RuntimeException("impossible", e);
    }
  }

  private String logPrefix(String msg) {
    final ConnChannel ch = channel;
    // Once the channel has been cleared, the prefix shows "null" instead of a channel id.
    return String.format(
        "[%s] %s", ch == null ? "null" : ch.getId(), msg);
  }
}
