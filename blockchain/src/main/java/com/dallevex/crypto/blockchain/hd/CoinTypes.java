/*
 * An interface holding only int constants, read as CoinTypes.ETH and so on.
 */
package com.dallevex.crypto.blockchain.hd;

/**
 * BIP-44 coin types.
 */
public interface CoinTypes {

	int BTC = 0;
	int LTC = 2;
	int DSH = 5;
	int NXT = 29;
	int ETH = 60;
	int ZEC = 133;
	int XRP = 144;
	int ADA = 1815;
	int QTUM = 2301;

}
