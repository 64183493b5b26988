/*
 * Carries out pending TransferRequest rows as available-to-available transfers, in id order and at
 * most 100 per call. The scheduler's transferJob calls this every minute, so a backlog larger than
 * 100 drains over several runs.
 */
package com.dallevex.crypto.scheduler;

import com.dallevex.crypto.account.SpotAccountService;
import com.dallevex.crypto.bean.TransferAccountBean;
import com.dallevex.crypto.enums.TransferType;
import com.dallevex.crypto.redis.RedisService;
import com.dallevex.crypto.service.AbstractDbService;
import com.dallevex.crypto.store.model.TransferRequest;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class TransferRequestService extends AbstractDbService {

	@Autowired
	RedisService redisService;

	@Autowired
	SpotAccountService accountService;

	ExecutorService executor = Executors.newSingleThreadExecutor();

	public void processTransferRequests(String traceId) {
		List<TransferRequest> requests = db.from(TransferRequest.class).where("done = ?", false).orderBy("id")
				.limit(100).list();
		logger.info("[{}] process {} transfer requests...", traceId, requests.size());
		requests.forEach(request -> {
			String sql = String.format("UPDATE %s SET done = ? WHERE id = ? AND done = ?",
					db.getTable(TransferRequest.class));
			// The row is claimed by flipping done from false to true before the transfer, so only
			// the caller whose update changes it makes the transfer. The bean takes its fields
			// from the request, and only the transfer type is set here.
			if (1 == db.updateSql(sql, true, request.id, false)) {
				logger.info("[{}] transfer by request: {}", traceId, request);
				TransferAccountBean bean = new TransferAccountBean();
				bean.copyPropertiesFrom(request);
				bean.transferType = TransferType.AVAILABLE_TO_AVAILABLE;
				accountService.transferBetweenAccounts(traceId, bean);
			}
		});
	}

}
