/*
 * Applies each clearing record at most once, inside one transaction: a conditional update claims
 * the record, and only a successful claim goes on to move funds between accounts and then update
 * the taker and maker orders in that order. Both order steps add to one shared list, which the
 * caller gets back as the ids of orders that reached a final status. Because the class is
 * @Transactional, a runtime exception during the transfer or order updates rolls back the claim as
 * well, so the record can be processed again later.
 */
package com.dallevex.crypto.clearing;

import com.dallevex.crypto.account.SpotAccountService;
import com.dallevex.crypto.bean.TransferAccountBean;
import com.dallevex.crypto.enums.FlowType;
import com.dallevex.crypto.enums.OrderStatus;
import com.dallevex.crypto.metrics.MetricWith;
import com.dallevex.crypto.service.AbstractDbService;
import com.dallevex.crypto.store.model.ClearingRecord;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class ClearingRecordHandler extends AbstractDbService {

	@Autowired
	SpotAccountService accountService;

	@MetricWith("clearing_record")
	public List<Long> processClearingRecord(String traceId, ClearingRecord record) {
		// This acts as a compare-and-set on the done flag: the first call changes one row and
		// proceeds, while a repeated call for the same record finds done already true, changes 0
		// rows and returns an empty list without touching accounts or orders.
		if (1 == db.update("UPDATE clearing_records SET done = ? WHERE id = ? AND done = ?", true, record.id, false)) {
			// the record first time processed. clear the data:
			transfer(traceId, record, record.createdAt);
			List<Long> addDoneOrderIds = new ArrayList<>();
			updateTaker(traceId, record, record.createdAt, addDoneOrderIds);
			updateMaker(traceId, record, record.createdAt, addDoneOrderIds);
			return addDoneOrderIds;
		}
		return Collections.emptyList();
	}

	/**
	 * Called once for each ClearingRecord.
	 */
	void transfer(String traceId, ClearingRecord record, long ts) {
		// A zero transfer amount, such as 0.00, has signum 0 and creates no account movement.
		if ((record.transferAmount.signum() == 0)) {
			return;
		}
		TransferAccountBean bean = new TransferAccountBean();
		bean.transferType = record.transfer;
		bean.flowType = FlowType.TRADE_CLEAR;
		bean.fromUserId = record.fromUserId;
		bean.fromAccountId = record.fromAccountId;
		bean.toUserId = record.toUserId;
		bean.toAccountId = record.toAccountId;
		bean.currency = record.currency;
		bean.amount = record.transferAmount;
		accountService.transferBetweenAccounts(traceId, bean);
	}

	/**
	 * Each order statement increments version and sets updatedAt, and the filled and fee
	 * statements add to the stored values rather than overwrite them.
	 */
	final String UPDATE_STATUS = "UPDATE orders SET status = ?, updatedAt = ?, version = version + 1 WHERE id = ?";

	final String UPDATE_FILLED_FEE = "UPDATE orders SET filledAmount = filledAmount + ?, fee = fee + ?, updatedAt = ?, version = version + 1 WHERE id = ?";

	final String UPDATE_STATUS_FILLED_FEE = "UPDATE orders SET status = ?, filledAmount = filledAmount + ?, fee = fee + ?, updatedAt = ?, version = version + 1 WHERE id = ?";

	/**
	 * Called only once for each ClearingRecord.
	 */
	void updateTaker(String traceId, ClearingRecord record, long ts, List<Long> addDoneOrderIds) {
		// A null status means this record carries no change for the taker side.
		if (record.takerOrderStatus == null) {
			return;
		}
		updateOrder(record.takerOrderId, record.takerOrderStatus, record.takerFilledAmount, record.takerFee, ts);
		// Only orders whose status is final are reported back, so a partially filled taker is left
		// out of the returned ids.
		if (record.takerOrderStatus.isFinalStatus) {
			logger.info("[{}] taker {} final status = {}, clear done.", traceId, record.takerOrderId,
					record.takerOrderStatus);
			addDoneOrderIds.add(record.takerOrderId);
		}
	}

	/**
	 * Called only once for each ClearingRecord.
	 */
	void updateMaker(String traceId, ClearingRecord record, long ts, List<Long> addDoneOrderIds) {
		// A null status means this record carries no change for the maker side.
		if (record.makerOrderStatus == null) {
			return;
		}
		updateOrder(record.makerOrderId, record.makerOrderStatus, record.makerFilledAmount, record.makerFee, ts);
		if (record.makerOrderStatus.isFinalStatus) {
			logger.info("[{}] maker {} final status = {}, clear done.", traceId, record.makerOrderId,
					record.makerOrderStatus);
			addDoneOrderIds.add(record.makerOrderId);
		}
	}

	/**
	 * Update order with additional status, filled and fee.
	 */
	void updateOrder(long orderId, OrderStatus orderStatus, BigDecimal addFilledAmount, BigDecimal addFee, long ts) {
		// PARTIAL_FILLED never rewrites the status column. For example, PARTIAL_FILLED with an
		// added fill of 0.5 and a fee of 0.001 runs only UPDATE_FILLED_FEE. A final status with a
		// null fill runs only UPDATE_STATUS. PARTIAL_FILLED with a null fill issues no update at
		// all.
		final boolean shouldUpdateStatus = (orderStatus != OrderStatus.PARTIAL_FILLED);
		// The fee is only applied together with a fill amount, so a fee on a record with a null
		// fill is ignored.
		final boolean shouldUpdateFilledAndFee = (addFilledAmount != null);
		if (shouldUpdateStatus) {
			if (shouldUpdateFilledAndFee) {
				db.update(UPDATE_STATUS_FILLED_FEE, orderStatus.name(), addFilledAmount, addFee, ts, orderId);
			} else {
				db.update(UPDATE_STATUS, orderStatus.name(), ts, orderId);
			}
		} else if (shouldUpdateFilledAndFee) {
			db.update(UPDATE_FILLED_FEE, addFilledAmount, addFee, ts, orderId);
		}
	}
}
