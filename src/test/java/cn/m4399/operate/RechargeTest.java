/*
 * Drives recharge against the StubServer using a game activity set up by init. recharge() calls
 * OperateCenter.recharge, then waitForPayPage catches the started intent whose entry fragment is
 * PayFragment and builds an OperateActivity from it. Status pages are opened directly by
 * showStatus. It writes a code into PayController's status, loads the status info, then builds a
 * StatusPageFragment page. PayController's order, status and status info are shared singletons, so
 * tests set the channel or status on them before building a page. Every listener call lands in
 * heard as {ok, code, msg}.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.recharge.status.StatusPageFragment;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.ProgressDialog;

import com.alipay.sdk.app.PayTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.CorePaths;
import stubserver.PayPaths;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
    private StubServer server;
    private Activity game;
    /**
     * One {ok, code, msg} array per listener call, in arrival order, so heard.get(n) is the n-th
     * report.
     */
    private final List<Object[]> heard = new ArrayList<>();
    /**
     * Size of PayPaths.QUERIES just before showStatus builds a page, so QUERIES.get(queriesBefore)
     * is the first query that page sent.
     */
    private int queriesBefore;
    private final OperateCenter.OnRechargeFinishedListener listener = (ok, code, msg) -> heard.add(new Object[]{ok, code, msg});

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.reset();
        // With no PayTask result set, paying ends cancelled, as the alipay test shows.
        PayTask.setResult(null);
        // Coupons enabled with a list source, so the pay page loads the coupons held in
        // PayPaths.COUPONS.
        CorePaths.CONFIG.put("coupon", new JSONObject().put("enabled", true).put("list_source", "https://api.example/coupons.html"));
        // The union value u-1 is what the cloud forward test later expects as game_union.
        CorePaths.CONFIG.put("pay_config", new JSONObject().put("body", "gems").put("union", "u-1"));
        TestSupport.signIn("2001", "payer");
        // Resetting after signIn leaves init idle and no user in memory, so init(false) below runs
        // a full init.
        TestSupport.reset();
        game = init(false);
    }

    @After
    public void tearDown() {
        // The config entries are removed so later test classes see the server's default config.
        CorePaths.CONFIG.remove("coupon");
        CorePaths.CONFIG.remove("pay_config");
        PayTask.setResult(null);
        TestSupport.stopServer(server);
    }

    @Test
    public void rechargeOpensPayPageWithOrderMoneyAndChannels() throws Exception {
        // Coupon c1 takes 10 off orders of at least 50 and carries the label shown in the coupon
        // icon.
        PayPaths.COUPONS.put(coupon("c1", 10, 50, "限时"));
        OperateActivity page = recharge(new Order(60, "m-1").commodity("60 gems"));

        assertEquals("¥60", text(page, R.id.m4399_ope_pay_order_money));
        assertEquals("60 gems", text(page, R.id.m4399_ope_pay_order_commodity));
        ListView channels = page.findViewById(R.id.m4399_ope_pay_channel_list);
        // Only one channel is listed until the expander is clicked, after which all three show.
        assertEquals(1, channels.getAdapter().getCount());
        page.findViewById(R.id.m4399_ope_pay_channel_expander).performClick();
        assertEquals(3, channels.getAdapter().getCount());
        // The best coupon applies once the coupons load.
        TestSupport.waitUntil(() -> "50".equals(text(page, R.id.m4399_ope_pay_order_payable_confirm)));
        assertEquals("限时", text(page, R.id.m4399_ope_pay_success_coupon_tv_icon));
    }

    @Test
    public void alipayEndsUnpaidThenPaidWhenTheStandInIsSet() {
        // No PayTask result is set, so this payment ends on the cancelled status page.
        OperateActivity page = recharge(new Order(6, "m-2"));
        payAndWaitForStatus(page);
        assertEquals(string(R.string.m4399_ope_pay_status_cancelled), text(page, R.id.m4399_ope_pay_status_subject));
        // Nothing is reported while the cancelled page shows; the report waits for the confirm
        // click.
        assertTrue(heard.isEmpty());
        // Confirming on the cancelled page reports {false, 1, cancelled details} and finishes the
        // page.
        page.findViewById(R.id.m4399_ope_pay_view_confirm_text).performClick();
        assertArrayEquals(new Object[]{false, 1, string(R.string.m4399_ope_pay_status_cancelled_details)}, heard.get(0));
        assertTrue(page.isFinishing());

        // With result status 9000 the same flow ends on the success page, and {true, 0, ...} is
        // reported without any click.
        PayTask.setResult("resultStatus={9000};memo={};result={}");
        page = recharge(new Order(6, "m-3"));
        payAndWaitForStatus(page);
        assertEquals(string(R.string.m4399_ope_pay_status_success), text(page, R.id.m4399_ope_pay_status_subject));
        assertArrayEquals(new Object[]{true, 0, string(R.string.m4399_ope_pay_status_success_details)}, heard.get(1));
    }

    @Test
    public void statusPagesForProcessingFailedAndPaid() throws Exception {
        recharge(new Order(30, "m-4"));
        // orderByMark returns the server's copy of the order; changing its status later changes
        // what the next query answers.
        JSONObject order = PayPaths.orderByMark("m-4");
        // Channel 55 is set on the shared order; the processing page built next shows a single
        // menu entry.
        PayController.getInstance().getOrder().selectChannel("55");

        OperateActivity processing = showStatus(PayStatus.PROCESSING);
        assertEquals(string(R.string.m4399_ope_pay_status_processing), text(processing, R.id.m4399_ope_pay_status_subject));
        assertEquals(1, ((android.view.ViewGroup) processing.findViewById(R.id.m4399_ope_id_ll_menu)).getChildCount());

        // A cancelled page first shows no tips; its own refresh brings the order's tips, and they show.
        PayController.getInstance().getStatus().setCode(PayStatus.CANCELLED);
        // Clearing the status info makes the cancelled page start with no tips, so any tips that
        // appear must come from its own refresh.
        PayController.getInstance().getStatusInfo().clear();
        OperateActivity cancelled = Robolectric.buildActivity(OperateActivity.class, new Intent(game, OperateActivity.class)
                .putExtra(AbsActivity.KEY_ENTRY_FRAGMENT, StatusPageFragment.class.getName())).setup().get();
        TestSupport.waitUntil(() -> !text(cancelled, R.id.m4399_ope_pay_status_tips).isEmpty());
        assertEquals(View.VISIBLE, cancelled.findViewById(R.id.m4399_ope_pay_status_tips_container).getVisibility());

        // Status 0 on the server's order makes the status query report it as paid.
        order.put("status", 0);
        // One obtainable coupon in the success answer, so the obtained grid below holds exactly
        // one cell.
        PayPaths.SUCCESS_COUPONS = new JSONObject().put("obtained_title", "获得优惠券").put("obtained",
                new org.json.JSONArray().put(new JSONObject().put("id", "s1").put("tag_type", 1).put("money", "5")
                        .put("min_recharge", "0").put("operation", new JSONObject().put("text", "领取").put("obtainable", true))));
        OperateActivity paid = showStatus(PayStatus.SUCCESS);
        assertEquals(string(R.string.m4399_ope_pay_return_game), text(paid, R.id.m4399_ope_pay_view_confirm_text));
        assertEquals(1, ((GridView) paid.findViewById(R.id.m4399_ope_pay_success_coupon_gv_obtained)).getAdapter().getCount());
        // The message m is the one showStatus set on the status; the success page reports it with
        // ok true and code 0.
        assertArrayEquals(new Object[]{true, 0, "m"}, heard.get(0));

        // Last: the failed page queries again on its own, and its answer carries no coupons.
        order.put("status", 3);
        OperateActivity failed = showStatus(PayStatus.FAILED);
        // The failed page shows the failed tips, the order id from the server's order and the
        // contact number from its query answer.
        assertEquals(string(R.string.m4399_ope_pay_status_failed_tips), text(failed, R.id.m4399_ope_pay_status_tips));
        assertEquals(order.getString("order_id"), text(failed, R.id.m4399_ope_pay_status_order_pid));
        assertEquals("800012345", text(failed, R.id.m4399_ope_pay_status_contact_qq));
    }

    @Test
    public void forwardingInCloudModeBroadcastsTheOrder() {
        TestSupport.reset();
        // Re-initialising with the cloud flag on sends recharge down the forwarding path instead
        // of the pay page.
        game = init(true);
        OperateCenter.getInstance().recharge(game, new Order(12, "m-5").commodity("gold").passthrough("pt"), listener);

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The forward is the most recent broadcast the application sent.
        Intent forward = sent.get(sent.size() - 1);
        assertEquals("PayForCloud.ACTION_CLOUD_PAY", forward.getAction());
        assertEquals(GameBoxLauncher.GAME_BOX_PACKAGE, forward.getPackage());
        assertEquals("12", forward.getStringExtra("money"));
        assertEquals("m-5", forward.getStringExtra("mark"));
        assertEquals("gold", forward.getStringExtra("commodity"));
        // Extras travel as strings, so the unset supportExcess arrives as "false".
        assertEquals("false", forward.getStringExtra("support_excess"));
        // game_union comes from pay_config's union and game_key from the key passed to init.
        assertEquals("u-1", forward.getStringExtra("game_union"));
        assertEquals("pay-game", forward.getStringExtra("game_key"));
        // The forward reports ok with code 42 instead of waiting for a payment.
        assertEquals(42, heard.get(0)[1]);
        assertEquals(true, heard.get(0)[0]);
    }

    @Test
    public void forwardedPayloadWithBadMoneyOrNoUidReportsCode5() {
        // Money "abc" cannot be parsed and an empty uid cannot sign in; each reports code 5 with
        // its own message, in call order.
        OperateCenter.getInstance().handleCloudPay(game, payload("abc", "2001"), listener);
        OperateCenter.getInstance().handleCloudPay(game, payload("12", ""), listener);

        assertArrayEquals(new Object[]{false, 5, string(R.string.m4399_ope_pay_cloud_error_order_args)}, heard.get(0));
        assertArrayEquals(new Object[]{false, 5, string(R.string.m4399_ope_pay_cloud_error_user_args)}, heard.get(1));
        // Neither failure leaves its latest dialog showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void forwardedPayloadLogsInAndOpensPayPageWithItsDevice() throws Exception {
        // A valid payload signs in with the current state and opens the pay page for the forwarded
        // order.
        OperateCenter.getInstance().handleCloudPay(game, payload("12", "2001"), listener);
        OperateActivity page = waitForPayPage();

        assertEquals("¥12", text(page, R.id.m4399_ope_pay_order_money));
        JSONObject order = PayPaths.orderByMark("cloud-1");
        // The passthrough sent with the order is wrapped with source 8002.
        assertEquals(8002, new JSONObject(order.getString("passthrough")).getInt("source"));
        // cloud_device holds the payload's device JSON plus the SDK version, while device stays
        // the SDK's own device info.
        JSONObject device = new JSONObject(order.getString("cloud_device"));
        assertEquals("X1", device.getString("DEVICE_MODEL"));
        assertEquals(SdkProvider.getVersion(), device.getString("SDK_VERSION"));
        assertEquals(order.getString("device"), SdkProvider.getInstance().deviceInfo());
    }

    @Test
    public void aliPayResultStatusMapping() {
        OperateActivity page = recharge(new Order(8, "m-6"));
        // Each pair maps a PayTask result status to the AlResult code: 9000 gives 0, 4000, 4001
        // and 6002 give 3, 6001 gives 1 and 8000 gives 2.
        int[][] cases = {{9000, 0}, {4000, 3}, {4001, 3}, {6002, 3}, {6001, 1}, {8000, 2}};
        for (int[] c : cases) {
            PayTask.setResult("resultStatus={" + c[0] + "};memo={};result={}");
            AtomicReference<AlResult<PayResult>> result = new AtomicReference<>();
            // AliPayHandler is called directly with the session order, and its result arrives
            // through the callback, hence the wait.
            new AliPayHandler().pay(page, PayController.getInstance().getOrder(), result::set);
            TestSupport.waitUntil(() -> result.get() != null);
            assertEquals("resultStatus " + c[0], c[1], result.get().code());
            // Whatever the status, the result carries the session order's id.
            assertEquals(PayController.getInstance().getOrder().getOrderId(), result.get().data().orderId);
        }
    }

    @Test
    public void cloudPayParsesOrderAndWrapsPassthrough() throws Exception {
        // parseOrder is private, so it is reached by reflection on a forwarder holding the shared
        // listener.
        Method parse = CloudPayForwarder.class.getDeclaredMethod("parseOrder", Map.class);
        parse.setAccessible(true);
        CloudPayForwarder forwarder = new CloudPayForwarder(listener);

        Map<String, String> p = payload("-5", "2001");
        // TRUE in capitals still turns support_excess on; a missing commodity becomes an empty
        // string.
        p.put("support_excess", "TRUE");
        p.put("passthrough", "{\"a\":1,\"source\":1}");
        Order order = (Order) parse.invoke(forwarder, p);
        assertEquals(-5, order.money());
        assertTrue(order.supportExcess());
        assertEquals("", order.commodity());
        JSONObject pt = new JSONObject(order.passthrough());
        assertEquals(1, pt.getInt("a"));
        // A JSON passthrough keeps its own keys, but its source is replaced by 8002.
        assertEquals(8002, pt.getInt("source"));

        // "yes" does not turn support_excess on, and a passthrough that is not JSON is replaced by
        // {"source":8002} alone.
        p.put("support_excess", "yes");
        p.put("passthrough", "not json");
        p.put("commodity", "gold");
        order = (Order) parse.invoke(forwarder, p);
        assertFalse(order.supportExcess());
        assertEquals("gold", order.commodity());
        assertEquals("{\"source\":8002}", order.passthrough());

        // Money 0 and then an empty mark each make parseOrder return null and report once to the
        // listener, so heard ends with two entries.
        p.put("money", "0");
        assertNull(parse.invoke(forwarder, p));
        p.put("money", "5");
        p.put("mark", "");
        assertNull(parse.invoke(forwarder, p));
        assertEquals(2, heard.size());
    }

    @Test
    public void couponEntryHasFiveStyles() throws Exception {
        // Coupon c1 takes 10 off orders of at least 5; the order of 20 qualifies, so the labelled
        // style shows -¥10.
        PayPaths.COUPONS.put(coupon("c1", 10, 5, "限时"));
        OperateActivity page = recharge(new Order(20, "s-1"));
        waitForDesc(page, "-¥10");   // 1: a coupon with a label
        assertEquals(View.VISIBLE, page.findViewById(R.id.m4399_ope_pay_success_coupon_tv_icon).getVisibility());

        page.findViewById(R.id.m4399_ope_pay_success_coupon_ll_container).performClick();
        // Picking none in the coupon dialog leaves coupons usable but none selected, so the count
        // style shows in white.
        ShadowDialog.getLatestDialog().findViewById(R.id.m4399_ope_pay_coupon_none).performClick();
        waitForDesc(page, "1张可用");   // 3: coupons usable, none selected
        assertEquals(ResUtils.color(R.color.m4399_ope_color_ffffff), desc(page).getCurrentTextColor());

        page.findViewById(R.id.m4399_ope_pay_channel_expander).performClick();
        ListView channels = page.findViewById(R.id.m4399_ope_pay_channel_list);
        // The channel at position 1 has no coupons, so the entry is disabled and its arrow is
        // hidden.
        channels.performItemClick(null, 1, 1);   // 5: a channel without coupons
        waitForDesc(page, string(R.string.m4399_ope_pay_coupon_money_unavailable));
        assertFalse(page.findViewById(R.id.m4399_ope_pay_success_coupon_ll_container).isEnabled());
        assertEquals(View.GONE, page.findViewById(R.id.m4399_ope_pay_success_coupon_tv_arrow).getVisibility());

        PayPaths.COUPONS.remove(0);
        // c2 has no label and no minimum, giving -¥5 with the icon hidden.
        PayPaths.COUPONS.put(coupon("c2", 5, 0, ""));
        page = recharge(new Order(20, "s-2"));
        waitForDesc(page, "-¥5");   // 2: a coupon without a label
        assertEquals(View.GONE, page.findViewById(R.id.m4399_ope_pay_success_coupon_tv_icon).getVisibility());

        PayPaths.COUPONS.remove(0);
        // With the list emptied, the entry shows the none-available text but stays enabled.
        page = recharge(new Order(20, "s-3"));
        waitForDesc(page, string(R.string.m4399_ope_pay_coupon_none_available));   // 4: no coupons
        assertTrue(page.findViewById(R.id.m4399_ope_pay_success_coupon_ll_container).isEnabled());

        // pay_config is replaced with bz_mode and the config reloaded, so the next pay page
        // disables coupons; tearDown removes this entry.
        CorePaths.CONFIG.put("pay_config", new JSONObject().put("bz_mode", true));
        AtomicReference<AlResult<Void>> loaded = new AtomicReference<>();
        SdkProvider.getInstance().loadConfig(game, loaded::set);
        TestSupport.waitUntil(() -> loaded.get() != null);
        page = recharge(new Order(20, "s-4"));
        waitForDesc(page, string(R.string.m4399_ope_pay_coupon_disabled_bz_mode));   // 5: bz mode
        assertFalse(page.findViewById(R.id.m4399_ope_pay_success_coupon_ll_container).isEnabled());
    }

    @Test
    public void processingPageQueriesChannel55ByOrderIdAndOthersByKey() throws Exception {
        recharge(new Order(9, "m-7"));
        JSONObject order = PayPaths.orderByMark("m-7");
        // A channel other than 55 with a query key set, mirrored on the server's order, so the
        // processing query can match it by key.
        PayController.getInstance().getOrder().selectChannel(PayHandlerBase.ALIPAY);
        PayController.getInstance().getStatus().setQueryKey("T-key");
        order.put("key", "T-key");
        showStatus(PayStatus.PROCESSING);
        // The first query sent after the page was built: key and channel are present and order_id
        // is absent.
        Map<String, String> last = PayPaths.QUERIES.get(queriesBefore);
        assertEquals("T-key", last.get("key"));
        assertEquals("alipay", last.get("channel"));
        assertNull(last.get("order_id"));

        // With channel 55 the processing query switches to order_id and sends no key.
        PayController.getInstance().getOrder().selectChannel("55");
        // Status 0 makes this query answer paid, so the page finishes and reports the order id in
        // its message.
        order.put("status", 0);
        OperateActivity page = showStatus(PayStatus.PROCESSING);
        last = PayPaths.QUERIES.get(queriesBefore);
        assertEquals(order.getString("order_id"), last.get("order_id"));
        assertNull(last.get("key"));
        // The order is paid now: the session ends paid and the page closes.
        TestSupport.waitUntil(page::isFinishing);
        assertArrayEquals(new Object[]{true, 0, "订单" + order.getString("order_id") + "已到账"}, heard.get(0));
    }

    /**
     * Builds a fresh activity and inits the SDK with game key pay-game and the cloud flag, waiting
     * for the init callback whatever its outcome.
     */
    private Activity init(boolean cloud) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<Boolean> done = new AtomicReference<>();
        OperateCenter.getInstance().init(activity, new OperateConfig.Builder().setGameKey("pay-game")
                .setForCloud(cloud).build(), (ok, user) -> done.set(ok));
        TestSupport.waitUntil(() -> done.get() != null);
        return activity;
    }

    private OperateActivity recharge(Order order) {
        OperateCenter.getInstance().recharge(game, order, listener);
        return waitForPayPage();
    }

    /**
     * Drains started intents until one enters PayFragment; any other intent taken meanwhile is
     * dropped. Robolectric does not launch started activities, so the page is built from the
     * caught intent.
     */
    private OperateActivity waitForPayPage() {
        AtomicReference<Intent> started = new AtomicReference<>();
        TestSupport.waitUntil(() -> {
            Intent next = shadowOf(game).getNextStartedActivity();
            if (next != null && PayFragment.class.getName().equals(next.getStringExtra(AbsActivity.KEY_ENTRY_FRAGMENT))) {
                started.set(next);
            }
            return started.get() != null;
        });
        return Robolectric.buildActivity(OperateActivity.class, started.get()).setup().get();
    }

    /**
     * Clicks confirm and waits until the content container's top fragment is a StatusPageFragment
     * with its view created.
     */
    private static void payAndWaitForStatus(OperateActivity page) {
        page.findViewById(R.id.m4399_ope_pay_confirm).performClick();
        TestSupport.waitUntil(() -> {
            Fragment top = page.getSupportFragmentManager().findFragmentById(android.R.id.content);
            return top instanceof StatusPageFragment && top.getView() != null;
        });
    }

    /**
     * Sets the session's status, loads its status info as a pay result would and opens the status
     * page.
     */
    private OperateActivity showStatus(int code) {
        // The message m set here is what the success page later reports to the listener.
        PayController.getInstance().getStatus().setCode(code).setMessage("m");
        AtomicReference<Object> info = new AtomicReference<>();
        PayController.getInstance().getStatusInfo().query(info::set);
        TestSupport.waitUntil(() -> info.get() != null);
        Intent intent = new Intent(game, OperateActivity.class)
                .putExtra(AbsActivity.KEY_ENTRY_FRAGMENT, StatusPageFragment.class.getName());
        // Recorded before the page is built, so the page's own queries start at this index.
        queriesBefore = PayPaths.QUERIES.size();
        OperateActivity page = Robolectric.buildActivity(OperateActivity.class, intent).setup().get();
        // The processing page queries again as it shows, behind a progress dialog until answered.
        TestSupport.waitUntil(() -> code != PayStatus.PROCESSING
                || ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
        return page;
    }

    private Map<String, String> payload(String money, String uid) {
        // A mutable map so tests can change or add keys; mark cloud-1 and the current user's state
        // are fixed.
        Map<String, String> p = new HashMap<>();
        p.put("money", money);
        p.put("mark", "cloud-1");
        p.put("state", SdkProvider.getInstance().user().state);
        p.put("uid", uid);
        p.put("device", "{\"DEVICE_MODEL\":\"X1\"}");
        return p;
    }

    /**
     * Server-side coupon JSON with amount off, minimum order money and an optional label, always
     * of type 1.
     */
    private static JSONObject coupon(String id, int amount, int minMoney, String label) throws Exception {
        return new JSONObject().put("id", id).put("name", "coupon " + id).put("amount", amount)
                .put("min_money", minMoney).put("label", label).put("type", 1);
    }

    /**
     * Coupons load asynchronously, so the description is polled until it shows the expected text.
     */
    private static void waitForDesc(OperateActivity page, String expected) {
        TestSupport.waitUntil(() -> expected.equals(desc(page).getText().toString()));
    }

    private static TextView desc(OperateActivity page) {
        return page.findViewById(R.id.m4399_ope_pay_success_coupon_tv_desc);
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static String string(int id) {
        return ResUtils.getString(id);
    }
}
