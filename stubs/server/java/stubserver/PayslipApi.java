// Part of the server stand-in: the payroll system's payslips. Stands for the payslip service behind
// url_base_payslip: lists a captain's payslips of the last three months (seed/payslips.json, periods
// counted back from today) and hands one out as a PDF rendered here, inside a password-protected zip.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;
import org.json.JSONArray;
import org.json.JSONObject;

final class PayslipApi {
    /** The password the app gives zip4j (ActivityPayslipList). */
    static final String ZIP_PASSWORD = "ZIP_PASSWORD_PLACEHOLDER";

    private PayslipApi() {
    }

    private static final class Record {
        int id;
        String busCaptainId;
        YearMonth period;
        JSONArray lines; // null: the payroll has no file for it yet
    }

    static void register(Server s) {
        List<Record> records = new ArrayList<>();
        YearMonth now = YearMonth.now();
        try {
            JSONArray seed = Store.seed("payslips.json").getJSONArray("records");
            for (int i = 0; i < seed.length(); i++) {
                JSONObject o = seed.getJSONObject(i);
                Record r = new Record();
                r.id = o.getInt("id");
                r.busCaptainId = o.getString("busCaptainId");
                r.period = now.minusMonths(o.getInt("monthsAgo"));
                r.lines = o.optJSONArray("lines");
                records.add(r);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        s.route("POST", "payslip/List", r -> {
            Store.User user = r.user();
            if (!r.isSelf(user, r.field("PersonnelNumber"))) {
                return Server.fail("Not your payslips.");
            }
            JSONArray data = new JSONArray();
            for (YearMonth m = now; m.isAfter(now.minusMonths(3)); m = m.minusMonths(1)) {
                for (Record rec : records) {
                    if (rec.busCaptainId.equals(user.busCaptainId) && rec.period.equals(m)) {
                        data.put(new JSONObject().put("ID", rec.id).put("Text", periodText(rec.period)));
                    }
                }
            }
            return Server.ok("data", data);
        });
        s.route("POST", "payslip/GetZip", r -> {
            Store.User user = r.user();
            if (!r.isSelf(user, r.field("PersonnelNumber"))) {
                return Server.fail("Not your payslip.");
            }
            for (Record rec : records) {
                if (rec.busCaptainId.equals(user.busCaptainId) && String.valueOf(rec.id).equals(r.field("RecordID").trim())) {
                    JSONObject reply = Server.envelope(true, "");
                    if (rec.lines != null) {
                        reply.put("File", Base64.getEncoder().encodeToString(zip(pdf(user, rec))));
                    }
                    return reply;
                }
            }
            return Server.fail("Payslip not found.");
        });
    }

    private static String periodText(YearMonth m) {
        return m.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH));
    }

    /** A one-page PDF: name, personnel number, period, pay lines and net pay. */
    static byte[] pdf(Store.User user, Record rec) throws Exception {
        List<String> text = new ArrayList<>();
        text.add("PAYSLIP");
        text.add("Name: " + user.name);
        text.add("Personnel number: " + user.busCaptainId);
        text.add("Period: " + periodText(rec.period));
        text.add("");
        double net = 0;
        for (int i = 0; i < rec.lines.length(); i++) {
            JSONObject line = rec.lines.getJSONObject(i);
            net += line.getDouble("amount");
            text.add(String.format(Locale.ROOT, "%-28s %10.2f", line.getString("label"), line.getDouble("amount")));
        }
        text.add("");
        text.add(String.format(Locale.ROOT, "%-28s %10.2f", "Net pay", net));
        StringBuilder content = new StringBuilder("BT /F1 12 Tf 14 TL 56 780 Td\n");
        for (String t : text) {
            content.append('(').append(t.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        }
        content.append("ET\n");
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Courier /Encoding /WinAnsiEncoding >>",
            "<< /Length " + content.toString().getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + content + "endstream",
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            out.write(((i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        int start = out.size();
        out.write((xref + "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }

    /** A zip whose only entry is Payslip.pdf, with standard zip encryption under ZIP_PASSWORD. */
    static byte[] zip(byte[] pdf) throws Exception {
        ZipParameters p = new ZipParameters();
        p.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        p.setEncryptFiles(true);
        p.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
        p.setPassword(ZIP_PASSWORD);
        p.setSourceExternalStream(true);
        p.setFileNameInZip("Payslip.pdf");
        CRC32 crc = new CRC32();
        crc.update(pdf);
        p.setSourceFileCRC((int) crc.getValue());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(null, p);
        zip.write(pdf);
        zip.closeEntry();
        zip.finish();
        zip.close();
        return bytes.toByteArray();
    }
}
