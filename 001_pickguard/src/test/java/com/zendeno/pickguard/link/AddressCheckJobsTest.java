/*
 * Checks that the ping's max-player figure takes a number printed in d's output during an address
 * check and a MarkPick claim, then returns to its earlier value. ping and after pull those values
 * out of text lines so the two can be compared.
 */
package com.zendeno.pickguard.link;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The dashboard's address check and the MarkPick claim, both shown in the ping. */
class AddressCheckJobsTest extends HostTest {

    /** The max players of the last `ping`. */
    String ping() {
        host.console("ping");
        List<String> lines = host.output().stream().filter(l -> l.startsWith("[ping] players"))
                .collect(Collectors.toList());
        // Uses the newest matching line and keeps the text after its last slash, so "[ping]
        // players 0/20" gives "20".
        return lines.get(lines.size() - 1).replaceFirst(".*/", "");
    }

    /** The word after `label` in the dashboard's output. */
    String after(String label) {
        // Throws NoSuchElementException when no line holds the label; otherwise the regex returns
        // the first non-space run after it.
        return d.output().stream().filter(l -> l.contains(label + " ")).findFirst().orElseThrow()
                .replaceFirst(".*" + label + " (\\S+).*", "$1");
    }

    @Test
    void challengeShowsItsNumberAsMaxPlayersThenGoesBack() throws Exception {
        start("");
        String normal = ping();
        d.command("challenge 4");
        pair();
        assertTrue(host.waitFor("주소 확인을 시작했어요", 3000));
        assertEquals(after("challenge"), ping());
        assertTrue(host.waitFor("주소 확인이 끝나서", 10000));
        assertEquals(normal, ping());
    }

    @Test
    void markpickShowsNonceConfirmsAndSavesKey() throws Exception {
        start("markpick-claim-url: {base}/pickguard/claim\n");
        host.console("pickguard markpick abc");
        assertTrue(host.waitFor("[console] [마크픽] 토큰 형식이 틀렸어요", 3000));
        String normal = ping();
        // A 43-character token, four characters repeated ten times plus three, is accepted where
        // "abc" was refused.
        host.console("pickguard markpick " + "Ab_-".repeat(10) + "xyz");
        assertTrue(host.waitFor("주소로 마크픽이 확인하는 중이에요", 5000));
        assertEquals(after("nonce"), ping());
        assertTrue(host.waitFor("[console] [마크픽] 인증됐어요! '마크픽 서버' 에 ✔ 픽가드 인증 표시가 붙었어요.", 8000));
        // Polled for up to 3000 ms rather than asserted once.
        assertTrue(waitUntil(() -> normal.equals(ping()), 3000));
        String saved = Files.readString(dir.resolve("plugins/PickGuardLink/markpick.properties"));
        // The saved file text doubles as the failure message.
        assertTrue(saved.contains("server-key=" + after("server key")), saved);
    }
}
