/*
 * Checks ReadSentenceResult's average and display text and XmlResultParser's mapping of result
 * XML. parse() wraps the given words in one sentence of a read_chapter whose attributes and
 * language the caller chooses.
 */
package com.selvafen.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.selvafen.reader.evaluate.XmlResultParser;
import com.selvafen.reader.evaluate.entity.Word;
import com.selvafen.reader.evaluate.result.ReadSentenceResult;

import org.junit.Test;

/** ReadSentenceResult's average and text, and XmlResultParser. */
public class EvaluateTest extends Host {
	/**
	 * Score 4, with two sylls holding three phones between them.
	 */
	private static final String HELLO = "<word content=\"hello\" total_score=\"4\"><syll><phone/><phone/></syll><syll><phone/></syll></word>";

	private static ReadSentenceResult parse(String lan, String chapter, String words) {
		return (ReadSentenceResult) new XmlResultParser().parse("<xml_result><read_sentence lan=\"" + lan + "\"><rec_paper><read_chapter "
				+ chapter + "><sentence content=\"x\">" + words + "</sentence></read_chapter></rec_paper></read_sentence></xml_result>");
	}

	@Test
	public void sentenceResult() {
		// Words weigh by phones ((4 * 3 + 2) / 4), a word without sylls counts once, sil and fil are skipped.
		ReadSentenceResult r = parse("en", "total_score=\"4.37\"", "<word content=\"sil\" total_score=\"1\"/>" + HELLO
				+ "<word content=\"world\" total_score=\"2\"/><word content=\"fil\" total_score=\"1\"/>");
		assertEquals(3.5f, r.getAverage(), 1e-6);
		// Scores appear multiplied by 20 and truncated: 4.37 gives 87, word scores 4 and 2 give 80
		// and 40.
		assertEquals("评测结果\n总分:\t87分\n\n单词[hello]得分：80分\n单词[world]得分：40分", r.toString());
		// A syll with no phones still lets the word count, so the average is its score, 3.
		assertEquals(3f, parse("en", "", "<word content=\"hi\" total_score=\"3\"><syll/></word>").getAverage(), 1e-6);
		// A rejected result averages 0 and its text is only the prompt.
		r = parse("en", "total_score=\"4\" is_rejected=\"true\"", HELLO);
		assertEquals("0.0 小朋友要认真哦", r.getAverage() + " " + r);
		// A low total also yields only the prompt, while the average still comes from the words:
		// 4.0.
		r = parse("en", "total_score=\"1.9\"", HELLO);
		assertEquals("4.0 小朋友要认真哦", r.getAverage() + " " + r);
		// For cn the average is the chapter total and the text is empty.
		r = parse("cn", "total_score=\"3.2\"", HELLO);
		assertEquals("3.2 ", r.getAverage() + " " + r);
	}

	@Test
	public void parser() {
		XmlResultParser p = new XmlResultParser();
		ReadSentenceResult r = parse("en", "total_score=\"4.37\" is_rejected=\"true\"",
				"<word content=\"hi\" total_score=\"4\" dp_message=\"1\"><syll symbol=\"hh\"><phone content=\"h\" time_len=\"7\"/></syll></word>");
		Word w = r.sentences.get(0).words.get(0);
		assertEquals("read_sentence en 4.37 true x hi 4.0 1 hh h 7", r.category + " " + r.language + " " + r.total_score + " "
				+ r.is_rejected + " " + r.sentences.get(0).content + " " + w.content + " " + w.total_score + " " + w.dp_message + " "
				+ w.sylls.get(0).symbol + " " + w.sylls.get(0).phones.get(0).content + " " + w.sylls.get(0).phones.get(0).time_len);
		assertEquals("返回值：0，总分：98.1", p.parse("<FinalResult><ret value=\"0\"/><total_score value=\"98.1\"/></FinalResult>").toString());
		// Text that is not XML, an unknown root child, and truncated XML all give null.
		for (String s : new String[] { "null", "<xml_result><other/></xml_result>", "<read_sentence lan=\"en\"><sentence" })
			assertNull(p.parse(s));
	}
}
