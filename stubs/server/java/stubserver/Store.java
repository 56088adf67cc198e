/*
 * Stand-in for the merchant back end, which cannot be had: the in-memory data of the stand-in
 * server and the work behind each call. Rider, platform and operator actions belong to other
 * programs; the public methods below offer them to the seed and the tests, with the lookups the
 * tests need. Every method runs under this object's lock.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Store {

	static final long MIN = 60000L, EXPIRE = 30 * MIN;
	static final List<String> WAITING = Arrays.asList("NEW", "RESEND", "PACKED");
	static final List<String> CANCELLED = Arrays.asList("CXCL", "CXCL_BY_SYSTEM", "CXCL_BY_MANUAL");
	static final List<String> IMAGES = Arrays.asList("logo", "licensePic", "hygLicensePic", "livePic");
	static final Object NULL = JSONObject.NULL;

	/** A failed call: its code and Chinese msg go into the envelope. */
	static class Fail extends RuntimeException {
		final String code;
		final JSONArray data;
		Fail(String code, String msg) { this(code, msg, new JSONArray()); }
		Fail(String code, String msg, JSONArray data) { super(msg); this.code = code; this.data = data; }
	}

	final List<JSONObject> provinces = new ArrayList<>(), cities = new ArrayList<>(), districts = new ArrayList<>(),
			regions = new ArrayList<>(), destinations = new ArrayList<>(), merchants = new ArrayList<>(),
			orders = new ArrayList<>(), pending = new ArrayList<>(), complaints = new ArrayList<>(), sms = new ArrayList<>();
	final Map<String, JSONObject> quotes = new HashMap<>();
	final Map<String, String> captchas = new HashMap<>(), paidBills = new HashMap<>();
	final Map<String, byte[]> images = new HashMap<>();
	final Random random = new SecureRandom();
	private final String payKey = UUID.randomUUID().toString().replace("-", "");
	private long seq = 100000;

	public Store(JSONObject seed) throws JSONException {
		JSONArray ps = seed.getJSONArray("provinces");
		for (int i = 0; i < ps.length(); i++) {
			JSONObject p = place(ps.getJSONObject(i), "PROVINCE", null);
			provinces.add(p);
			JSONArray cs = ps.getJSONObject(i).getJSONArray("cities");
			for (int j = 0; j < cs.length(); j++) {
				JSONObject c = place(cs.getJSONObject(j), "CITY", p);
				cities.add(c);
				JSONArray ds = cs.getJSONObject(j).getJSONArray("districts");
				for (int k = 0; k < ds.length(); k++) districts.add(place(ds.getJSONObject(k), "DISTRICT", c));
			}
		}
		JSONArray rs = seed.getJSONArray("bizRegions");
		for (int i = 0; i < rs.length(); i++) {
			JSONObject r = copy(rs.getJSONObject(i));
			JSONArray ds = (JSONArray) r.remove("destinations");
			regions.add(r);
			for (int j = 0; j < ds.length(); j++) destinations.add(ds.getJSONObject(j).put("bizRegionCode", r.getString("code")));
		}
		JSONArray ms = seed.getJSONArray("merchants");
		for (int i = 0; i < ms.length(); i++) {
			JSONObject m = copy(ms.getJSONObject(i));
			JSONArray os = (JSONArray) m.remove("orders"), as = (JSONArray) m.remove("pendingAutoOrders");
			merchants.add(m);
			for (int j = 0; os != null && j < os.length(); j++) {
				JSONObject spec = os.getJSONObject(j);
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(dayStart(now()));
				c.add(Calendar.DATE, -spec.getInt("daysAgo"));
				String[] at = spec.getString("at").split(":");
				c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(at[0]));
				c.set(Calendar.MINUTE, Integer.parseInt(at[1]));
				addOrder(m.getString("id"), spec.put("publishTime", c.getTimeInMillis()));
			}
			for (int j = 0; as != null && j < as.length(); j++) {
				JSONObject a = as.getJSONObject(j);
				arrive(m, a.getString("sourceType"), a.getString("sourceId"), a.getString("originalDestName"),
						str(a, "destinationId"), a.optBoolean("deliverToRoom"), a.optDouble("thankFee", 0),
						now() - a.optLong("minutesAgo") * MIN);
			}
		}
	}

	// ---- lookups for tests ----

	public synchronized JSONObject merchantByMobile(String mobile) {
		JSONObject m = find(merchants, "mobile", mobile);
		return m == null ? null : copy(m);
	}

	public synchronized List<JSONObject> ordersOf(String merchantId) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject o : orders()) if (o.optString("merchantUserId").equals(merchantId)) l.add(copy(o));
		return l;
	}

	public synchronized List<JSONObject> pendingAutoOrders(String merchantId) {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject a : pending) if (a.optString("merchantUserId").equals(merchantId)) l.add(copy(a));
		return l;
	}

	public synchronized List<JSONObject> complaints() {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject c : complaints) l.add(copy(c));
		return l;
	}

	public synchronized String latestSmsCode(String mobile) {
		String code = null;
		for (JSONObject s : sms) if (s.optString("mobile").equals(mobile)) code = s.optString("code");
		return code;
	}

	public synchronized String captchaCode(String deviceId) {
		return captchas.get(deviceId);
	}

	// ---- actions of other programs (riders, the platform, operators) ----

	/** A rider takes a waiting order: TAKEN, with the rider's details. */
	public synchronized boolean riderTakesOrder(String orderId, String riderUserId, String riderMobile, String riderRealName) throws JSONException {
		JSONObject o = order(orderId);
		if (o == null || !WAITING.contains(o.optString("orderState"))) return false;
		o.put("orderState", "TAKEN").put("riderUserId", riderUserId).put("riderMobile", riderMobile).put("riderRealName", riderRealName);
		return true;
	}

	/** The rider who has the order delivers it: DLVRD, ended now. */
	public synchronized boolean riderDeliversOrder(String orderId) throws JSONException {
		JSONObject o = order(orderId);
		if (o == null || !Arrays.asList("ASSIGNED", "TAKEN").contains(o.optString("orderState"))) return false;
		o.put("orderState", "DLVRD").put("endTime", now()).put("cxclToConfirm", false);
		return true;
	}

	/** A platform order (ELEME/MEITUAN/OTHER) arrives for the merchant as a pending auto order. */
	public synchronized JSONObject autoOrderArrives(String merchantId, String sourceType, String sourceId,
			String originalDestName, String destinationId, boolean deliverToRoom, double thankFee) throws JSONException {
		return copy(arrive(find(merchants, "id", merchantId), sourceType, sourceId, originalDestName,
				destinationId, deliverToRoom, thankFee, now()));
	}

	/** An operator approves (ACTV) or rejects (RJCT) a merchant. */
	public synchronized boolean reviewMerchant(String merchantId, boolean approve) throws JSONException {
		JSONObject m = find(merchants, "id", merchantId);
		if (m == null) return false;
		m.put("checkStatus", approve ? "ACTV" : "RJCT");
		return true;
	}

	/** An operator records a bill (merchantId-yyyyMMdd) as paid some other way (settleType, e.g. OFFLINE_PAY). */
	public synchronized void billPaid(String billId, String settleType) {
		paidBills.put(billId, settleType);
	}

	/** An operator bars a merchant's account (RSTD). */
	public synchronized boolean restrictMerchant(String merchantId) throws JSONException {
		JSONObject m = find(merchants, "id", merchantId);
		if (m == null) return false;
		m.put("checkStatus", "RSTD");
		return true;
	}

	/**
	 * Adds an order as it would stand after its history. spec: destinationId; sources ["MEITUAN#1012", ...];
	 * optional deliverToRoom, thankFee, state (NEW), publishTime (now), endTime, cxclToConfirm, riderUserId,
	 * riderMobile, riderRealName. Fees come from the business region's price rule.
	 */
	public synchronized JSONObject addOrder(String merchantId, JSONObject spec) throws JSONException {
		JSONObject m = find(merchants, "id", merchantId), d = find(destinations, "id", spec.getString("destinationId"));
		long t = spec.optLong("publishTime", now());
		JSONArray src = new JSONArray(), ss = spec.optJSONArray("sources");
		for (int i = 0; ss != null && i < ss.length(); i++) {
			String[] s = ss.getString(i).split("#", 2);
			src.put(new JSONObject().put("orderSourceType", s[0]).put("sourceId", s[1]));
		}
		boolean room = spec.optBoolean("deliverToRoom");
		JSONObject o = newOrder(m, d, src, room, t, price(m, d, src.length(), room, t));
		setThank(o, spec.optDouble("thankFee", 0));
		String state = spec.optString("state", "NEW");
		o.put("orderState", state).put("cxclToConfirm", spec.optBoolean("cxclToConfirm"));
		for (String k : new String[]{"riderUserId", "riderMobile", "riderRealName"}) if (spec.has(k)) o.put(k, spec.get(k));
		if (state.equals("CXCL")) o.put("endTime", spec.optLong("endTime", o.getLong("expiredAt")));
		else if (CANCELLED.contains(state) || state.equals("DLVRD") || state.equals("CMPL"))
			o.put("endTime", spec.optLong("endTime", Math.min(t + 20 * MIN, now())));
		return copy(o);
	}

	// ---- user service ----

	JSONObject byToken(String token) {
		JSONObject m = token == null ? null : find(merchants, "token", token);
		if (m == null) throw new Fail("401", "登录已失效，请重新登录");
		return m;
	}

	JSONObject own(JSONObject m, String id) {
		if (!m.optString("id").equals(id)) throw new Fail("403", "无权操作该商户");
		return m;
	}

	String newCaptcha(String deviceId) {
		String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789", code = "";
		for (int i = 0; i < 4; i++) code += abc.charAt(random.nextInt(abc.length()));
		captchas.put(deviceId, code);
		return code;
	}

	void checkCaptcha(String deviceId, String text) {
		String code = captchas.get(deviceId);
		if (code == null) throw new Fail("8011", "图片验证码已失效，请刷新");
		if (!code.equalsIgnoreCase(text)) throw new Fail("8012", "图片验证码错误");
	}

	/** "Sends" a new 6-digit code (the SMS gateway is outside: it is logged) and returns the codes sent this hour. */
	int sendSms(String mobile) throws JSONException {
		String code = String.format("%06d", random.nextInt(1000000));
		sms.add(new JSONObject().put("mobile", mobile).put("code", code).put("time", now()));
		System.out.println("stand-in SMS to " + mobile + ": " + code);
		return smsThisHour(mobile);
	}

	int smsThisHour(String mobile) {
		int n = 0;
		for (JSONObject s : sms) if (s.optString("mobile").equals(mobile) && s.optLong("time") > now() - 60 * MIN) n++;
		return n;
	}

	int smsLogin(String mobile) throws JSONException {
		if (find(merchants, "mobile", mobile) == null) throw new Fail("8005", "手机号未注册");
		if (smsThisHour(mobile) >= 5) throw new Fail("8006", "验证码发送太频繁，请一小时后再试");
		return sendSms(mobile);
	}

	String register(String mobile, boolean readContract, String roleType, String code) throws JSONException {
		if (find(merchants, "mobile", mobile) != null) throw new Fail("8009", "该手机号已注册");
		if (code == null || !code.equals(latestSmsCode(mobile))) throw new Fail("8019", "短信验证码错误");
		String id = next();
		merchants.add(new JSONObject().put("id", id).put("mobile", mobile).put("username", NULL).put("roleType", roleType)
				.put("checkStatus", "REGD").put("readContract", readContract).put("offlineContract", false)
				.put("autoOrderEnabled", false).put("balance", 0).put("settleType", "WECHAT_PAY"));
		return id;
	}

	String setPassword(String userId, String username, String md5) throws JSONException {
		JSONObject m = find(merchants, "id", userId);
		if (m == null) throw new Fail("8004", "用户不存在");
		m.put("password", md5).put("username", username);
		return userId;
	}

	JSONObject login(String loginId, String loginType, String secret) throws JSONException {
		JSONObject m = find(merchants, "mobile", loginId);
		if ("SMS_CODE".equals(loginType)) {
			if (m == null) throw new Fail("8005", "手机号未注册");
			if (secret == null || !secret.equals(latestSmsCode(loginId))) throw new Fail("8019", "短信验证码错误");
		} else if ("PASSWORD".equals(loginType)) {
			if (m == null || secret == null || !secret.equals(str(m, "password"))) throw new Fail("8003", "手机号或密码错误");
		} else {
			throw new Fail("400", "不支持的登录方式");
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		m.put("token", token);
		return new JSONObject().put("accessToken", token).put("userId", m.getString("id"));
	}

	JSONObject info(JSONObject m, String base) throws JSONException {
		JSONObject o = new JSONObject();
		for (String k : new String[]{"id", "username", "mobile", "checkStatus", "shopName", "contact", "contactNo", "address",
				"provinceCode", "cityCode", "readContract", "offlineContract", "idCode", "autoOrderEnabled"})
			o.put(k, nz(m.opt(k)));
		// The app reads the coordinates as numbers for every merchant, one with no shop yet too.
		for (String k : new String[]{"longitude", "latitude"}) o.put(k, m.optDouble(k, 0));
		o.put("regionCode", regionCode(m));
		String id = m.getString("id");
		for (String k : IMAGES) o.put(k, images.containsKey(id + "/" + k) ? base + "/user/merchant/image/" + id + "/" + k : NULL);
		return o;
	}

	JSONObject setInfo(JSONObject m, JSONObject b) throws JSONException {
		for (String k : new String[]{"shopName", "contact", "contactNo", "address"})
			if (str(b, k) == null || str(b, k).trim().isEmpty()) throw new Fail("8101", "请填写完整的店铺信息");
		Map<String, byte[]> pics = new HashMap<>();
		for (String k : IMAGES) {
			try {
				pics.put(k, Base64.getMimeDecoder().decode(str(b, k)));
			} catch (RuntimeException e) {
				pics.put(k, new byte[0]);
			}
			if (pics.get(k).length == 0) throw new Fail("8102", "请上传全部店铺照片");
		}
		if (str(b, "cityCode") != null && find(cities, "code", str(b, "cityCode")) == null) throw new Fail("8103", "城市不存在");
		for (String k : new String[]{"shopName", "contact", "contactNo", "address", "provinceCode", "cityCode", "idCode"})
			if (str(b, k) != null) m.put(k, str(b, k));
		for (String k : new String[]{"longitude", "latitude"}) if (str(b, k) != null) m.put(k, b.getDouble(k));
		for (String k : IMAGES) images.put(m.getString("id") + "/" + k, pics.get(k));
		m.put("checkStatus", "TBAP");
		return new JSONObject().put("status", "TBAP").put("message", "资料已提交，请等待审核");
	}

	// ---- metadata service ----

	JSONArray places(List<JSONObject> l, String parentCode, String code) {
		JSONArray a = new JSONArray();
		for (JSONObject p : l)
			if ((parentCode == null || parentCode.equals(p.optString("parentCode"))) && (code == null || code.equals(p.optString("code")))) a.put(p);
		return a;
	}

	JSONArray tree() throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject p : provinces) {
			JSONArray cs = new JSONArray();
			for (JSONObject c : cities)
				if (c.optString("parentCode").equals(p.optString("code")))
					cs.put(copy(c).put("districts", places(districts, c.optString("code"), null)));
			a.put(copy(p).put("cities", cs));
		}
		return a;
	}

	JSONArray destinations(JSONObject m, String search, double radius, int page, int size) throws JSONException {
		double lat = m.optDouble("latitude"), lon = m.optDouble("longitude");
		if (Double.isNaN(lat) || Double.isNaN(lon)) throw new Fail("8201", "请先完善店铺位置");
		String code = search != null && search.startsWith("bizRegionCode=") ? search.substring(14) : null;
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject d : destinations) {
			double dist = metres(lat, lon, d.getDouble("latitude"), d.getDouble("longitude"));
			if (d.optString("bizRegionCode").equals(code) && dist <= radius) l.add(destJson(d, dist));
		}
		l.sort((x, y) -> Double.compare(x.optDouble("distance"), y.optDouble("distance")));
		return page(l, page, size);
	}

	JSONArray currentPosition(double lat, double lon, double radius) throws JSONException {
		JSONObject best = null;
		double bd = radius;
		for (JSONObject d : destinations) {
			double dist = metres(lat, lon, d.getDouble("latitude"), d.getDouble("longitude"));
			if (dist <= bd) { best = d; bd = dist; }
		}
		return best == null ? new JSONArray() : new JSONArray().put(destJson(best, bd));
	}

	// ---- order service ----

	JSONArray list(JSONObject m, List<String> states, String from, String to, int page, int size) throws JSONException {
		long a = from == null ? 0 : day(from), z = to == null ? Long.MAX_VALUE : nextDay(day(to));
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject o : orders()) {
			long t = o.getLong("publishTime");
			if (o.optString("merchantUserId").equals(m.optString("id")) && (states.isEmpty() || states.contains(o.optString("orderState")))
					&& t >= a && t < z) l.add(o);
		}
		l.sort((x, y) -> Long.compare(y.optLong("publishTime"), x.optLong("publishTime")));
		return page(l, page, size);
	}

	JSONObject cancel(JSONObject m, String orderId) throws JSONException {
		JSONObject o = myOrder(m, orderId);
		String s = o.getString("orderState");
		if (WAITING.contains(s)) o.put("orderState", "CXCL_BY_MANUAL").put("endTime", now());
		else if (s.equals("ASSIGNED") || s.equals("TAKEN")) o.put("cxclToConfirm", true);
		else throw new Fail("8501", "该订单当前不能取消");
		return o;
	}

	JSONObject publish(JSONObject m, JSONObject b) throws JSONException {
		JSONObject d = dest(str(b, "destinationId")), q = quotes.get(str(b, "priceId"));
		if (q == null || !q.optString("merchantId").equals(m.optString("id"))) throw new Fail("8503", "价格已失效，请重新计价");
		JSONArray src = b.optJSONArray("sourceIdList"), list = new JSONArray(), dups = new JSONArray();
		long now = now(), t;
		try {
			t = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(str(b, "publishTime")).getTime();
		} catch (ParseException | NullPointerException e) {
			t = now;
		}
		for (int i = 0; src != null && i < src.length(); i++) {
			JSONObject s = src.getJSONObject(i);
			String type = s.optString("orderSourceType"), id = s.optString("sourceId");
			list.put(new JSONObject().put("orderSourceType", type).put("sourceId", id));
			if (!s.optBoolean("allowDuplicate") && !id.isEmpty() && publishedOn(m, type, id, t))
				dups.put(new JSONObject().put("orderSourceType", type).put("sourceId", id));
		}
		if (dups.length() > 0) throw new Fail("8502", "以下订单今天已发布过", new JSONArray().put(dups));
		JSONObject o = newOrder(m, d, list, b.optBoolean("deliverToRoom"), t, q);
		o.put("deliveryFee", b.optDouble("deliveryFee", q.getDouble("finalPrice")));
		setThank(o, num(b.opt("thankFee")));
		return o;
	}

	JSONObject thankFee(JSONObject m, String orderId, Object thankFee) throws JSONException {
		JSONObject o = myOrder(m, orderId);
		if (!WAITING.contains(o.getString("orderState"))) throw new Fail("8504", "订单已被接单或已结束，不能修改感谢费");
		setThank(o, num(thankFee));
		return o;
	}

	JSONObject state(JSONObject m, String orderId, String state, Object thankFee) throws JSONException {
		JSONObject o = myOrder(m, orderId);
		String s = o.getString("orderState");
		if ("RESEND".equals(state) && (s.equals("CXCL") || s.equals("CXCL_BY_SYSTEM"))) {
			o.put("orderState", "RESEND").put("expiredAt", now() + EXPIRE).put("endTime", NULL);
			setThank(o, num(thankFee));
		} else if ("CXCL_BY_MANUAL".equals(state) && (s.equals("CXCL") || s.equals("CXCL_BY_SYSTEM"))) {
			o.put("orderState", "CXCL_BY_MANUAL");
		} else if ("CXCL_CXCL".equals(state) && o.optBoolean("cxclToConfirm")) {
			o.put("cxclToConfirm", false);
		} else {
			throw new Fail("8505", "订单当前状态不能进行该操作");
		}
		return o;
	}

	JSONArray pendingOf(JSONObject m) {
		JSONArray a = new JSONArray();
		for (JSONObject p : pending) if (p.optString("merchantUserId").equals(m.optString("id"))) a.put(p);
		return a;
	}

	/** confirmAutoOrder (confirm true) or cancelAutoOrder: the pending auto order of that source leaves the list. */
	JSONObject handleAuto(JSONObject m, JSONObject b, boolean confirm) throws JSONException {
		JSONObject a = null;
		for (JSONObject p : pending) {
			JSONObject s = p.getJSONArray("sourceIdList").getJSONObject(0);
			if (p.optString("merchantUserId").equals(m.optString("id")) && s.optString("sourceId").equals(str(b, "srcOrderId"))
					&& s.optString("orderSourceType").equals(str(b, "srcOrderType"))) a = p;
		}
		if (a == null) throw new Fail("8506", "该自动订单不存在或已处理");
		JSONObject o = a;
		if (confirm) {
			JSONObject d = dest(str(b, "destinationId"));
			boolean room = b.optBoolean("deliverToRoom");
			long now = now();
			JSONArray src = new JSONArray().put(new JSONObject().put("orderSourceType", str(b, "srcOrderType")).put("sourceId", str(b, "srcOrderId")));
			o = newOrder(m, d, src, room, now, price(m, d, 1, room, now));
			setThank(o, num(b.opt("thankFee")));
			o.put("originalOrderDateTime", nz(b.opt("originalOrderDateTime")));
		}
		pending.remove(a);
		return o;
	}

	// ---- complaint, payment, price ----

	JSONObject complain(JSONObject m, String orderId, String content, String type) throws JSONException {
		myOrder(m, orderId);
		if (!Arrays.asList("NO_TAKEN", "SERVICE_PROBLEM", "OTHER").contains(type)) throw new Fail("8701", "申诉类型不正确");
		JSONObject c = new JSONObject().put("id", next()).put("orderId", orderId).put("merchantUserId", m.getString("id"))
				.put("content", nz(content)).put("complaintType", type).put("createdAt", now());
		complaints.add(c);
		return c;
	}

	List<JSONObject> bills(JSONObject m) throws JSONException {
		TreeMap<Long, JSONObject> days = new TreeMap<>();
		long today = dayStart(now());
		for (JSONObject o : orders()) {
			long t = o.getLong("publishTime"), day = dayStart(t);
			String s = o.getString("orderState");
			if (!o.optString("merchantUserId").equals(m.optString("id")) || day >= today || !(s.equals("DLVRD") || s.equals("CMPL"))) continue;
			JSONObject bill = days.get(day);
			if (bill == null) {
				String id = m.getString("id") + "-" + new SimpleDateFormat("yyyyMMdd").format(day);
				bill = new JSONObject().put("id", id).put("merchantId", m.getString("id")).put("merchantName", nz(m.opt("shopName")))
						.put("bizRegionCode", o.get("bizRegionCode")).put("bizRegionName", o.get("bizRegionName"))
						.put("orderQuantity", 0).put("beginDate", day).put("endDate", nextDay(day) - 1).put("settleAmount", 0.0)
						.put("reduction", NULL).put("discount", NULL).put("settleType", nz(m.opt("settleType")))
						.put("settleFrequency", "DAILY").put("settleDate", NULL).put("expectDate", nextDay(day))
						.put("settleStatus", "UN_SETTLEMENT").put("rejectedMsg", NULL).put("settleClerk", NULL)
						.put("settleClerkUserId", NULL).put("payStatus", NULL).put("payResultMsg", NULL).put("transactionId", NULL);
				if (paidBills.containsKey(id)) bill.put("settleStatus", "SETTLED").put("settleType", paidBills.get(id));
				days.put(day, bill);
			}
			bill.put("orderQuantity", bill.getInt("orderQuantity") + o.getInt("quantity"));
			bill.put("settleAmount", bill.getDouble("settleAmount") + o.getDouble("totalFee"));
		}
		List<JSONObject> l = new ArrayList<>(days.descendingMap().values());
		for (JSONObject bill : l) bill.put("settleAmount", String.format(Locale.ROOT, "%.2f", bill.getDouble("settleAmount")));
		return l;
	}

	JSONObject prepay(JSONObject m, String payId) throws JSONException {
		for (JSONObject bill : bills(m)) {
			if (!bill.getString("id").equals(payId)) continue;
			if (!bill.getString("settleStatus").equals("UN_SETTLEMENT")) throw new Fail("8801", "该账单已支付");
			TreeMap<String, String> f = new TreeMap<>();
			f.put("prepayid", "wx" + UUID.randomUUID().toString().replace("-", ""));
			f.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
			f.put("timestamp", String.valueOf(now() / 1000));
			f.put("package", "Sign=WXPay");
			String text = "";
			for (Map.Entry<String, String> e : f.entrySet()) text += e.getKey() + "=" + e.getValue() + "&";
			JSONObject o = new JSONObject(f);
			return o.put("sign", md5(text + "key=" + payKey).toUpperCase());
		}
		throw new Fail("8802", "账单不存在");
	}

	JSONObject calculate(JSONObject m, String destinationId, int count, boolean upstair) throws JSONException {
		JSONObject q = price(m, dest(destinationId), count, upstair, now());
		String id = next();
		quotes.put(id, copy(q).put("merchantId", m.getString("id")));
		return q.put("id", id);
	}

	/**
	 * Prices count orders to d by its business region's rule. NONE: count x (base + surcharge when upstair).
	 * QUANTITY_ACCUMULATED: the unit price of the ladder reached by that day's orders plus count.
	 */
	JSONObject price(JSONObject m, JSONObject d, int count, boolean upstair, long at) throws JSONException {
		JSONObject r = find(regions, "code", d.getString("bizRegionCode"));
		String step = r.getString("stepType");
		double base = r.getDouble("basePrice"), unit = base, up = upstair ? r.optDouble("upstairPrice", 0) * count : 0;
		Object curNum = NULL, curPrice = NULL, nextNum = NULL, nextPrice = NULL;
		if (step.equals("QUANTITY_ACCUMULATED")) {
			int total = ordersOn(m, at) + count;
			JSONArray ladders = r.getJSONArray("ladders");
			for (int i = 0; i < ladders.length(); i++) {
				JSONObject l = ladders.getJSONObject(i);
				if (l.getInt("from") <= total) {
					unit = l.getDouble("price");
				} else {
					nextNum = l.getInt("from") - total;
					nextPrice = l.getDouble("price");
					break;
				}
			}
			curNum = total;
			curPrice = unit;
		}
		return new JSONObject().put("finalPrice", round(unit * count + up)).put("originalPrice", round(base * count + up))
				.put("platformPrice", base).put("upstairPrice", round(up)).put("stepType", step)
				.put("currentOrderNum", curNum).put("currentLadderPrice", curPrice).put("nextOrderNum", nextNum).put("nextLadderPrice", nextPrice);
	}

	// ---- helpers ----

	/** The orders, after waiting ones past expiredAt have turned CXCL. */
	List<JSONObject> orders() throws JSONException {
		long now = now();
		for (JSONObject o : orders)
			if (WAITING.contains(o.optString("orderState")) && o.getLong("expiredAt") < now)
				o.put("orderState", "CXCL").put("endTime", o.getLong("expiredAt"));
		return orders;
	}

	JSONObject order(String id) throws JSONException {
		return find(orders(), "id", id);
	}

	JSONObject myOrder(JSONObject m, String orderId) throws JSONException {
		JSONObject o = order(orderId);
		if (o == null || !o.optString("merchantUserId").equals(m.optString("id"))) throw new Fail("8507", "订单不存在");
		return o;
	}

	JSONObject dest(String id) throws JSONException {
		JSONObject d = id == null ? null : find(destinations, "id", id);
		if (d == null) throw new Fail("8202", "目的地不存在");
		return d;
	}

	JSONObject newOrder(JSONObject m, JSONObject d, JSONArray sources, boolean room, long t, JSONObject quote) throws JSONException {
		String id = next();
		JSONObject r = find(regions, "code", d.getString("bizRegionCode"));
		for (int i = 0; i < sources.length(); i++) sources.getJSONObject(i).put("orderId", id);
		JSONObject o = new JSONObject().put("id", id).put("merchantUserId", m.getString("id")).put("merchantName", nz(m.opt("shopName")))
				.put("merchantLongitude", nz(m.opt("longitude"))).put("merchantLatitude", nz(m.opt("latitude")))
				.put("merchantAddress", nz(m.opt("address"))).put("bizRegionCode", r.get("code")).put("bizRegionName", r.get("name"))
				.put("destinationId", d.get("id")).put("destinationName", d.get("name")).put("quantity", sources.length())
				.put("clientContact", NULL).put("clientPhone", NULL).put("contactedTime", NULL)
				.put("baseFee", quote.getDouble("finalPrice")).put("deliveryFee", quote.getDouble("finalPrice")).put("thankFee", 0.0)
				.put("totalFee", quote.getDouble("finalPrice")).put("deliverToRoom", room).put("originalOrderDateTime", NULL)
				.put("expiredAt", t + EXPIRE).put("riderUserId", NULL).put("riderMobile", NULL).put("riderRealName", NULL)
				.put("stepType", quote.get("stepType")).put("cxclToConfirm", false).put("orderState", "NEW")
				.put("orderImages", NULL).put("publishTime", t).put("endTime", NULL).put("sourceIdList", sources);
		orders.add(o);
		return o;
	}

	JSONObject arrive(JSONObject m, String type, String sourceId, String originalDestName, String destinationId,
			boolean room, double thankFee, long t) throws JSONException {
		String id = next();
		JSONObject a = new JSONObject().put("id", id).put("autoOrderId", id).put("merchantUserId", m.getString("id"))
				.put("merchantName", nz(m.opt("shopName"))).put("originalDestName", nz(originalDestName)).put("deliverToRoom", room)
				.put("thankFee", thankFee).put("quantity", 1).put("originalOrderDateTime", t).put("publishTime", t).put("expiredAt", t + EXPIRE)
				.put("sourceIdList", new JSONArray().put(new JSONObject().put("orderId", id).put("sourceId", sourceId)
						.put("orderSourceType", type).put("allowDuplicate", false)));
		// Without a matched destination the keys stay out: the app shows a present key's null as "null".
		if (destinationId != null) a.put("destinationId", destinationId).put("destinationName", dest(destinationId).get("name"));
		pending.add(a);
		return a;
	}

	void setThank(JSONObject o, double thank) throws JSONException {
		o.put("thankFee", thank).put("totalFee", round(o.getDouble("deliveryFee") + thank));
	}

	boolean publishedOn(JSONObject m, String type, String sourceId, long t) throws JSONException {
		long day = dayStart(t);
		for (JSONObject o : orders()) {
			if (!o.optString("merchantUserId").equals(m.optString("id")) || dayStart(o.getLong("publishTime")) != day
					|| CANCELLED.contains(o.optString("orderState"))) continue;
			JSONArray s = o.getJSONArray("sourceIdList");
			for (int i = 0; i < s.length(); i++)
				if (s.getJSONObject(i).optString("orderSourceType").equals(type) && s.getJSONObject(i).optString("sourceId").equals(sourceId)) return true;
		}
		return false;
	}

	int ordersOn(JSONObject m, long t) throws JSONException {
		int n = 0;
		for (JSONObject o : orders())
			if (o.optString("merchantUserId").equals(m.optString("id")) && dayStart(o.getLong("publishTime")) == dayStart(t)
					&& !CANCELLED.contains(o.optString("orderState"))) n += o.getInt("quantity");
		return n;
	}

	Object regionCode(JSONObject m) throws JSONException {
		double lat = m.optDouble("latitude"), lon = m.optDouble("longitude");
		JSONObject best = null;
		double bd = Double.MAX_VALUE;
		for (JSONObject d : districts) {
			if (Double.isNaN(lat) || Double.isNaN(lon) || !d.optString("parentCode").equals(m.optString("cityCode"))) continue;
			double dist = metres(lat, lon, d.getDouble("latitude"), d.getDouble("longitude"));
			if (dist < bd) { best = d; bd = dist; }
		}
		JSONObject r = best == null ? null : find(regions, "distCode", best.getString("code"));
		return r == null ? NULL : r.get("code");
	}

	JSONObject destJson(JSONObject d, double dist) throws JSONException {
		JSONObject r = find(regions, "code", d.getString("bizRegionCode")), di = find(districts, "code", r.getString("distCode")),
				c = find(cities, "code", di.getString("parentCode")), p = find(provinces, "code", c.getString("parentCode"));
		JSONObject o = new JSONObject();
		for (String k : new String[]{"id", "code", "name", "abbrev", "pinyin", "address", "longitude", "latitude", "destType", "upstairsAllowed"})
			o.put(k, nz(d.opt(k)));
		return o.put("cityCode", c.get("code")).put("cityName", c.get("name")).put("distCode", di.get("code")).put("distName", di.get("name"))
				.put("provinceCode", p.get("code")).put("provinceName", p.get("name")).put("bizRegionCode", r.get("code"))
				.put("bizRegionName", r.get("name")).put("distance", String.valueOf(Math.round(dist))).put("maintainer", "平台运营");
	}

	JSONObject place(JSONObject s, String type, JSONObject parent) throws JSONException {
		return new JSONObject().put("id", next()).put("code", s.getString("code"))
				.put("parentCode", parent == null ? NULL : parent.get("code")).put("parentName", parent == null ? NULL : parent.get("name"))
				.put("name", s.getString("name")).put("type", type).put("pinyin", nz(s.opt("pinyin"))).put("abbrev", nz(s.opt("abbrev")))
				.put("longitude", s.getDouble("longitude")).put("latitude", s.getDouble("latitude")).put("radius", nz(s.opt("radius")))
				.put("status", "ACTV").put("maintainer", "平台运营")
				.put("address", (parent == null ? "" : parent.getString("address")) + s.getString("name"));
	}

	static JSONArray page(List<JSONObject> l, int page, int size) {
		JSONArray a = new JSONArray();
		int from = size < 0 ? 0 : page * size, to = size < 0 ? l.size() : Math.min(l.size(), from + size);
		for (int i = from; i < to; i++) a.put(l.get(i));
		return a;
	}

	static JSONObject find(List<JSONObject> l, String key, String value) {
		for (JSONObject o : l) if (value != null && value.equals(str(o, key))) return o;
		return null;
	}

	/** The text under k, or null when it is missing or JSON null. */
	static String str(JSONObject o, String k) {
		Object v = o.opt(k);
		return v == null || v == NULL ? null : v.toString();
	}

	static double num(Object v) {
		String s = v == null || v == NULL ? "" : v.toString().trim();
		return s.isEmpty() ? 0 : Double.parseDouble(s);
	}

	static Object nz(Object v) {
		return v == null ? NULL : v;
	}

	static JSONObject copy(JSONObject o) {
		try {
			return new JSONObject(o.toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	static double round(double x) {
		return Math.round(x * 100) / 100.0;
	}

	static double metres(double lat1, double lon1, double lat2, double lon2) {
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
		return 6371000 * 2 * Math.asin(Math.sqrt(a));
	}

	static String md5(String s) {
		try {
			String h = "";
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) h += String.format("%02x", x);
			return h;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static long now() {
		return System.currentTimeMillis();
	}

	static long dayStart(long t) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(t);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	static long nextDay(long dayStart) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(dayStart);
		c.add(Calendar.DATE, 1);
		return c.getTimeInMillis();
	}

	static long day(String yyyyMMdd) {
		try {
			return new SimpleDateFormat("yyyyMMdd").parse(yyyyMMdd).getTime();
		} catch (ParseException e) {
			throw new Fail("400", "日期格式不正确");
		}
	}

	String next() {
		return String.valueOf(++seq);
	}
}
