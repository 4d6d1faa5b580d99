package com.zendeno.pickguard.shop;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * 상점 페이지·슬롯 계산 유틸.
 */
public final class ShopSlots {

    /** 페이지 수 설정을 허용 범위(1~10)로 보정. */
    public static int clampPages(int pages) {
        // Example: 0 becomes 1, 25 becomes 10, and 4 stays 4.
        return Math.max(1, Math.min(10, pages));
    }

    /**
     * 한 상점을 렌더링할 때 필요한 페이지 수 — 설정 페이지 수와, 등록된 아이템 중 가장 큰 슬롯이
     * 차지하는 페이지, 둘 중 큰 쪽을 쓴다.
     */
    public static int pageCount(int pages, int maxSlot, int slotsPerPage) {
        // Guards against division by zero when slotsPerPage is 0 or negative.
        int per = Math.max(1, slotsPerPage);
        // Slots are numbered across all pages. With 45 per page, slot 50 gives 50 / 45 + 1 = 2
        // pages. No items (-1) needs one page.
        int byItems = maxSlot < 0 ? 1 : (maxSlot / per) + 1;
        return Math.max(Math.max(1, pages), byItems);
    }

    /** {@code used}(차 있는 슬롯 번호들)에 들어 있지 않은 최소의 슬롯 번호. */
    public static int nextFreeSlot(Collection<Integer> used) {
        // Linear scan upward from 0. An empty collection gives 0.
        int slot = 0;
        while (used.contains(slot)) slot++;
        return slot;
    }

    /**
     * 중복될 수 있는 슬롯 값 배열을 충돌 없는 슬롯 번호 배열로 정규화. 첫 등장 슬롯은 그대로 쓰고,
     * 중복/음수 값을 가진 항목만 목록 순서대로 {@link #nextFreeSlot}로 재배정한다.
     */
    public static int[] assignUniqueSlots(int[] slots) {
        int[] assigned = new int[slots.length];
        Set<Integer> used = new HashSet<>();
        // The first pass claims every valid first-seen slot before any reassignment. This keeps a
        // later explicit slot from being taken by an earlier duplicate.
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] >= 0 && used.add(slots[i])) {
                assigned[i] = slots[i];
            } else {
                assigned[i] = -1; // 아래 패스에서 채운다
            }
        }
        // Example: [3, 3, -1, 0] keeps 3 and 0, then fills the rest in order, giving [3, 1, 2, 0].
        for (int i = 0; i < slots.length; i++) {
            if (assigned[i] < 0) {
                assigned[i] = nextFreeSlot(used);
                used.add(assigned[i]);
            }
        }
        return assigned;
    }

    /** 64개 묶음의 가격 합계 — {@link Money#totalOf(double, int)} 로 계산한다. */
    public static double price64(double v) {
        return Money.totalOf(v, 64);
    }
}
