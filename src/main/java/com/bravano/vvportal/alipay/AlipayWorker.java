/*
 * Runs an Alipay purchase, keeps the local order and purchase tables in step with the server, and
 * reports outcomes to the pay screen through local broadcasts. payStart shows a progress dialog
 * and asks the server for an order. parseAlipay handles the reply on the shared executor: it
 * stores the pending order or, for an already paid item, records the purchase, then broadcasts.
 * noticeServerAlipaySuccess, sendNotSendOrder, checkBuyError and getBuyList resend local successes
 * or reload the purchase list. Background work uses MyApplication.instance.executorService, so the
 * application must be created first.
 */
package com.bravano.vvportal.alipay;

import android.app.FragmentManager;
import android.content.Intent;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.controller.fragment.dialog.PayProgressDialog;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.database.dao.PayDAO;
import com.bravano.vvportal.entity.AlipayEntity;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.network.ResponseWorker;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * 支付宝交互类
 * 
 */
public class AlipayWorker {

	/**
	 * 支付宝交易开始
	 * 
	 */
	public static void payStart(String mTag, final int itemId, final int itemType, FragmentManager fm,
			String tagProgress, final String companyIdentifier, final String identifier, final int companyId, final String cover) {
		// 显示弹出框
		showPayProgressDialog(fm, tagProgress);

		// Reads member without a null check, so a logged-in member is required; the id is captured
		// here for the callbacks.
		final int userId = MyApplication.instance.member.id;

		// 请求调用支付宝
		RequestWorker.alipay(mTag, String.valueOf(userId), String.valueOf(itemId), String.valueOf(itemType), new VVPRequestCallback() {
			@Override
			public void onResponse(String response) {
				//支付宝解析
				parseAlipay(response, itemId, itemType, userId, companyIdentifier, identifier, companyId, cover);
			}

			@Override
			public void onError() {
				// Network failures are reported with error code 0, the same code used for the
				// parse failures below.
				sendAlipayFailToPayFrag(0);// 交易失败
			}
		});
	}

	/**
	 * 支付宝解析
	 * 
	 * @param response
	 * @param id
	 * @param type
	 * @param userId
	 * @param companyIdentifier
	 * @param identifier
	 */
	public static void parseAlipay(final String response, final int id, final int type, final int userId,
			final String companyIdentifier, final String identifier, final int companyId, final String cover) {
		// Parsing and database work run on the pool, so the Volley callback returns at once;
		// results leave this method only as broadcasts.
		MyApplication.instance.executorService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					AlipayEntity alipayEntity = ResponseWorker.parseAlipay(response, id, type, companyIdentifier, identifier, companyId, cover);

					// A null entity counts as failure: the member's pending order for this item is
					// deleted and code 0 is broadcast.
					if (alipayEntity != null) {
						// 如果订单还未付款成功
						if (alipayEntity.payed != 2) {
							// 数据库订单更新记录
							// 客户端alipay_order插入或更新
							PayDAO.getInstance().insertOrUpdateAlipay(alipayEntity);
						} else {
							// payed 2 means the item is already paid, so instead of a pending
							// order the purchase is recorded and pay-success is sent with
							// showToast false before the general alipay-success broadcast.
							updatePayDataWithSuccessOrDuplicate(alipayEntity);
							
							//发送成功的广播
							sendPaySuccessToPayFrag(alipayEntity, false);
						}

						// 发送成功广播
						sendAlipaySuccessToPayFrag(alipayEntity);
					} else {
						// 请求alipay的返回值为空，删除数据库中之前创建的未付款成功的订单
						PayDAO.getInstance().deleteAlipayOrderByMember(id, type, userId);

						// 发送请求失败的广播
						sendAlipayFailToPayFrag(0);
					}
				} catch (Exception e) {
					// Any exception takes the same path as a null entity: delete the pending
					// order, then broadcast code 0. A failure of that delete is only logged.
					LogTool.error(e);

					// 删除数据库中之前创建的未付款成功的订单
					try {
						PayDAO.getInstance().deleteAlipayOrderByMember(id, type, userId);
					} catch (SQLException e1) {
						LogTool.error(e1);
					}

					sendAlipayFailToPayFrag(0);
				}
			}
		});
	}

	/**
	 * 支付成功或重复购买时，更新数据库的订单信息
	 * 
	 * @param alipayEntity
	 * @throws java.sql.SQLException
	 */
	public static void updatePayDataWithSuccessOrDuplicate(AlipayEntity alipayEntity) throws SQLException {
		// 购买成功
		PayDAO.getInstance().updateAlipayOrderSuccess(alipayEntity.type, alipayEntity.id, alipayEntity.memberId);

		// Runs after the order is marked successful and before the coll sync entry is added; an
		// SQLException at any step skips the later ones and goes to the caller.
		PayDAO.getInstance()
				.insertOrUpdatePurchase(alipayEntity.type, alipayEntity.id, alipayEntity.memberId, alipayEntity.companyId,
						alipayEntity.companyIdentifier, alipayEntity.identifier, alipayEntity.name, alipayEntity.buyTime, alipayEntity.price,
						alipayEntity.author, alipayEntity.categoryName, alipayEntity.cover);

		// purchaseList写入数据后，添加进collSync
		DatabaseWorker.addCollSync(alipayEntity.memberId, alipayEntity.id, alipayEntity.type, alipayEntity.companyId,
				alipayEntity.companyIdentifier, alipayEntity.identifier);
	}

	/**
	 * 显示弹出框
	 * 
	 * @param fm
	 * @param tag
	 */
	public static void showPayProgressDialog(FragmentManager fm, String tag) {
		// Adds a new dialog under the given tag each time; hidePayProgressDialog finds it by that
		// same tag.
		PayProgressDialog fragPro = PayProgressDialog.newInstance();
		fragPro.show(fm, tag);
	}

	/**
	 * 关闭弹出框
	 * 
	 * @param fm
	 * @param tag
	 */
	public static void hidePayProgressDialog(FragmentManager fm, String tag) {
		// Does nothing when no fragment has the tag. dismissAllowingStateLoss lets the dialog
		// close even after the activity has saved its state.
		PayProgressDialog frag = (PayProgressDialog) fm
				.findFragmentByTag(tag);
		if (frag != null) {
			frag.dismissAllowingStateLoss();
		}
	}

	/**
	 * Alipay解析失败，将错误码发到BasePayFragment
	 * 
	 * @param errorCode
	 *            错误码
	 */
	private static void sendAlipayFailToPayFrag(int errorCode) {
		Intent i = new Intent();
		i.setAction("action_alipay_alipay_fail");
		i.putExtra("key_worker_error_code", errorCode);
		BroadcastTool.sendLocalBroadcast(i);
	}

	/**
	 * Alipay解析成功，将解析出来的AlipayEntity发送到BasePayFragment
	 * 
	 * @param alipayEntity
	 */
	private static void sendAlipaySuccessToPayFrag(AlipayEntity alipayEntity) {
		Intent i = new Intent();
		// Receivers must register this action string exactly as written here.
		i.setAction("acton_alipay_alipay_success");
		i.putExtra("key_alipay_entity", alipayEntity);
		BroadcastTool.sendLocalBroadcast(i);
	}

	/**
	 * 支付宝付款确认，通知BasePayFragment
	 */
	public static void sendPayConfirmToPayFrag() {
		Intent i = new Intent();
		i.setAction("action_alipay_pay_confirm");
		BroadcastTool.sendLocalBroadcast(i);
	}

	/**
	 * 支付宝付款成功，将解析出来的AlipayEntity发送到BasePayFragment
	 * 
	 * @param alipayEntity
	 */
	public static void sendPaySuccessToPayFrag(AlipayEntity alipayEntity, boolean showToast) {
		Intent i = new Intent();
		i.setAction("action_alipay_pay_success");
		i.putExtra("key_alipay_entity", alipayEntity);
		// The toast choice travels under key_worker_data; parseAlipay sends false.
		i.putExtra("key_worker_data", showToast);
		BroadcastTool.sendLocalBroadcast(i);
	}

	/**
	 * 支付宝付款失败，通知BasePayFragment
	 * 
	 */
	public static void sendPayFailToPayFrag() {
		Intent i = new Intent();
		i.setAction("action_alipay_pay_fail");
		BroadcastTool.sendLocalBroadcast(i);
	}

	/**
	 * 确认服务器是否有重复购买或支付宝本地订单返回成功的数据
	 * 
	 * @param mTag
	 * @param outTradeNo
	 * @param id
	 * @param type
	 * @param userId
	 */
	public static void noticeServerAlipaySuccess(String mTag, final String outTradeNo, final int id, final int type, final int userId) {
		// A null or empty trade number sends nothing. Errors are dropped here, and this method
		// does not retry.
		if (!TextUtils.isEmpty(outTradeNo)) {
			RequestWorker.alipaySuccess(outTradeNo, mTag, new VVPRequestCallback() {
				@Override
				public void onResponse(String response) {
					parseAlipaySuccess(response, id, type, userId);
				}

				@Override
				public void onError() {
				}
			});
		}
	}

	/**
	 * 支付宝解析
	 * 
	 * @param response
	 * @param id
	 * @param type
	 * @param userId
	 */
	private static void parseAlipaySuccess(final String response, final int id, final int type, final int userId) {
		// Parses on the pool; any exception is logged and nothing is broadcast from here.
		MyApplication.instance.executorService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// 解析json
					ResponseWorker.parseAlipaySuccess(response, id, type, userId);
				} catch (Exception e) {
					LogTool.error(e);
				}
			}
		});
	}

	/**
	 * 发送到服务器未成功的订单
	 * 
	 * @param serverSuccessList
	 * @param userId
	 */
	public static void sendNotSendOrder(final ArrayList<AlipayEntity> serverSuccessList, final int userId) {
		MyApplication.instance.executorService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// 查询用户未成功发送到服务器的本地数据库订单
					ArrayList<AlipayEntity> localSuccessList = PayDAO.getInstance().getSuccessOrderList(userId);

					// 本地未成功订单列表不为空
					if (!localSuccessList.isEmpty()) {
						/* 存在本地订单未成功发送的情况,判断是否存在服务器失败的订单 */

						// localSuccessList中清除服务器也成功的订单
						int size = serverSuccessList.size();
						// Each server entry removes at most one local entry that AlipayEntity's
						// equals matches. Example: local [A, B, C] and server [B] leave A and C,
						// which are then resent one by one with a null tag.
						for (int i = 0; i < size; i++) {
							localSuccessList.remove(serverSuccessList.get(i));
						}

						// 发送到服务器未成功的订单
						int localSize = localSuccessList.size();
						for (int i = 0; i < localSize; i++) {
							AlipayEntity entity = localSuccessList.get(i);
							noticeServerAlipaySuccess(null, entity.outTradeNo, entity.id, entity.type, entity.memberId);
						}
					}
				} catch (Exception e) {
					LogTool.error(e);
				}
			}
		});
	}

	/**
	 * 检查交易是否出现异常，如果出现重新获取购买列表
	 */
	public static void checkBuyError() {
		// Returns quietly when nobody is logged in. memberId is read on the calling thread before
		// the task is queued.
		if (MyApplication.instance.member == null)
			return;

		final int memberId = MyApplication.instance.member.id;

		MyApplication.instance.executorService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// 当前用户是否存在交易错误
					boolean errorPay = false;
					// A failed lookup leaves errorPay false, so no reload happens.
					try {
						errorPay = PayDAO.getInstance().hasErrorPayOrder(memberId);
					} catch (SQLException e) {
						LogTool.error(e);
					}

					// 存在交易错误并且网络可用
					if (errorPay && RequestWorker.networkIsAvailable()) {
						getBuyList(memberId);
					}
				} catch (Exception e) {
					LogTool.error(e);
				}
			}
		});
	}

	/**
	 * 拉取购买列表信息，刷新本地购买列表
	 * 
	 * @param userId
	 */
	public static void getBuyList(final int userId) {
		// The request is issued from a pool thread. The response is handed back to the pool for
		// parsing, because Volley delivers callbacks on the main thread by default. Errors are
		// ignored.
		MyApplication.instance.executorService.execute(new Runnable() {
			@Override
			public void run() {
				RequestWorker.getBuyList(null, new VVPRequestCallback() {
					@Override
					public void onResponse(final String response) {
						MyApplication.instance.executorService.execute(new Runnable() {
							@Override
							public void run() {
								try {
									ResponseWorker.parseBuyList(response, userId);
								} catch (Exception e) {
									LogTool.error(e);
								}
							}
						});
					}

					@Override
					public void onError() {
					}
				});
			}
		});
	}

	/**
	 * 详情页，当前用户是否购买了此书
	 * 
	 * @param type
	 * @param id
	 * @return 根据本地数据库付款信息修正后的付款状态
	 */
	public static int checkPayStatusInDetail(int type, int userId, int id, int payed) {
		// Corrects the server's payed value using local state. Server 1 becomes 2 when the local
		// status is 2, and 4 when it is 0 or 3. Server 2 stays 2, but a local status other than 2
		// triggers getBuyList. Example: payed 1 with payStatus 3 returns 4.
		try {
			// 获取当前用户系列书籍购买列表idStr
			String payedSeriesBookIdStr = PayDAO.getInstance().getPayedSeriesBookIdStr();

			// 获取此书本地数据库的付款信息
			int payStatus = PayDAO.getInstance().getItemPayStatus(userId, id, type, payedSeriesBookIdStr);

			// A local status of -1, or an SQLException, returns payed unchanged.
			if (payStatus != -1) {
				if (payed == 1) {// 此书服务器原返回1，没有购买
					if (payStatus == 2) {// 购买成功
						payed = 2;
					} else if (payStatus == 0) {// 没有购买但是是个新VIP
						payed = 4;
					} else if (payStatus == 3) {// 看系列书籍有没有付款，没有付款但是有新VIP
						payed = 4;
					}
				} else if (payed == 2) {// 此书服务器原返回2，购买成功
					// 拉取购买列表信息，刷新本地购买列表
					if (payStatus != 2) {
						// 本地数据库支付状态与返回值不符
						getBuyList(userId);
					}
				}
			}
		} catch (SQLException e) {
			LogTool.error(e);
		}

		return payed;
	}
}
