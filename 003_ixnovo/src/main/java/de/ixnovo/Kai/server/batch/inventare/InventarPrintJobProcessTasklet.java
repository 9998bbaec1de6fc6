package de.ixnovo.Kai.server.batch.inventare;

import de.ixnovo.Kai.exception.JobCancelledException;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;

import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

/**
 * خطوة معالجة طباعة الأصول (Inventar Print Job Process Tasklet).
 * <p>
 * لم يتم تنفيذ عملية الطباعة بعد.
 */
public class InventarPrintJobProcessTasklet implements Tasklet {

	/**
	 * مزود الخدمات.
	 */
	private final ServiceProvider serviceProvider;
	/**
	 * ناشر الأحداث.
	 */
	private final KaiSSEPublisher kaiSSEPublisher;

	/**
	 * المُنشئ الأساسي.
	 *
	 * @param serviceProvider المزود للخدمات.
	 * @param kaiSSEPublisher ناشر الأحداث.
	 */
	public InventarPrintJobProcessTasklet(ServiceProvider serviceProvider, KaiSSEPublisher kaiSSEPublisher) {
		this.serviceProvider = serviceProvider;
		this.kaiSSEPublisher = kaiSSEPublisher;
	}

	/**
	 * الدالة الرئيسة للتنفيذ.
	 * <p>
	 * حالياً: تطرح استثناء JobCancelledException دائماً.
	 */
	@Override
	public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
		// Always throws, so this step never finishes successfully and the job goes straight on to
		// clean-up.
		throw new JobCancelledException("NOT YET IMPLEMENTED!!");
	}
}
