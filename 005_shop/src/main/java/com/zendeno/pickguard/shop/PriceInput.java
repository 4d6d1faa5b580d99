package com.zendeno.pickguard.shop;

import java.util.Locale;

/**
 * 가격 입력 파서.
 * <p>
 * 입력 문자열을 매입가/매도가 두 개의 double 로 분리한다.
 */
public final class PriceInput {

    /** 가격 입력 결과 상태. */
    public enum ParseStatus {
        OK,
        CANCEL,
        ERROR
    }

    public final ParseStatus status;
    public final double buyPrice;
    public final double sellPrice;

    private PriceInput(ParseStatus status, double buyPrice, double sellPrice) {
        this.status = status;
        this.buyPrice = buyPrice;
        this.sellPrice = sellPrice;
    }

    /**
     * 사용자 입력 파싱.
     * @param input 사용자 입력 문자열
     * @return OK (양쪽 값 파싱 성공) / CANCEL (입력이 cancel/취소 단어) / ERROR (파싱 실패)
     */
    public static PriceInput parse(String input) {
        String s = input == null ? "" : input.trim();
        // Locale.ROOT keeps the cancel check from depending on the server's default locale.
        String lower = s.toLowerCase(Locale.ROOT);
        if (lower.equals("취소") || lower.equals("cancel")) {
            // The prices carry no meaning on CANCEL.
            return new PriceInput(ParseStatus.CANCEL, -1, -1);
        }
        // Exactly two whitespace-separated tokens are required. Empty input splits to one token
        // and is an ERROR.
        String[] parts = s.split("\\s+");
        if (parts.length != 2) return new PriceInput(ParseStatus.ERROR, Double.NaN, Double.NaN);
        double buy = NumberParser.parseAmount(parts[0]);
        double sell = NumberParser.parseAmount(parts[1]);
        // A -1 from a dash or a negative is still OK and means "not tradable". Only NaN fails.
        if (Double.isNaN(buy) || Double.isNaN(sell)) return new PriceInput(ParseStatus.ERROR, Double.NaN, Double.NaN);
        return new PriceInput(ParseStatus.OK, buy, sell);
    }
}
